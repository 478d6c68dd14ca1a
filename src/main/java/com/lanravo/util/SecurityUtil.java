package com.lanravo.util;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.util.Base64Utils;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanravo.storage.LanravoPreferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil {

    /**
     * The bundle ends with a 370-character section: an 18-character preamble that starts with
     * SIGNATURE, then the base64 signature, then a 3-character postamble. That leaves 370 - 18 - 3
     * = 349 characters for the signature.
     */
    private static final int SIGNATURE_SECTION_SIZE = 370;
    private static final int ENCRYPTION_SIZE = 20;
    private static final int PREAMBLE_SIZE = 18;
    private static final int POSTAMBLE_SIZE = 3;
    private static final String RSA = "RSA";
    private static final String SHA256WITH_RSA = "SHA256withRSA";
    private static final String SIGNATURE = "/*---SIGNATURE---";
    private static final String TAG = "SecurityUtil";

    public static boolean sHasCheckedRootedDevice = false;
    /**
     * Starts true, so a device counts as rooted until a check sets otherwise. getLanravoSecure
     * also requires sHasCheckedRootedDevice.
     */
    public static boolean sIsDeviceRooted = true;
    public static boolean ctsProfileMatch;
    public static boolean sHasCheckedAttestation = false;
    public static boolean sBasicIntegrity;
    private static String jwsResult;

    /**
     * Method to verify the signature of a JS bundle running on this device has not been corrupted. If the code has been corrupted,
     * the signature appended to the bundle will not verify against the embedded public key.
     *
     * @param jsCode - The String contents of the bundle file being signed
     * @return boolean - true if the signature was successfully verified, or false if not.
     */
    public static boolean verifyJsBundleSignature(String jsCode) {

        // Requires at least 371 characters, so at least one character of signed code precedes the
        // section.
        if (jsCode.length() < Math.max(SIGNATURE_SECTION_SIZE, POSTAMBLE_SIZE) + 1) return false;  // verification fails no matter what.

        int startIndex = (jsCode.length() - SIGNATURE_SECTION_SIZE);
        String signatureSection = jsCode.substring(startIndex, jsCode.length() - POSTAMBLE_SIZE);

        if (!signatureSection.startsWith(SIGNATURE)) return false;

        // Only the text before the section is signed. getBytes uses the platform default charset,
        // UTF-8 on Android, which must match the signer's encoding.
        jsCode = jsCode.substring(0, startIndex);
        String encodedSignature = signatureSection.substring(PREAMBLE_SIZE);

        try {
            byte[] signatureBytes = android.util.Base64.decode(encodedSignature, android.util.Base64.DEFAULT);
            java.security.Signature signature = java.security.Signature.getInstance(SHA256WITH_RSA);
            // getPublicKey returns null on failure. initVerify then throws InvalidKeyException,
            // which ends in false.
            signature.initVerify(getPublicKey());
            signature.update(jsCode.getBytes());
            return signature.verify(signatureBytes);
        } catch (java.security.NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if the JSON representation of the theme is encrypted.
     *
     * @param jsJson - The JSON object returned from js
     * @return boolean if the theme json is encrypted
     */
    public static boolean isEncrypted(String jsJson) {
        // Strings shorter than 20 characters are never treated as encrypted. The pattern needs the
        // exact text "encrypted":true with no space after the colon.
        if (jsJson.length() < ENCRYPTION_SIZE) {
            return false;
        }
        String regex = "\"encrypted\":true";
        Pattern encryptedPattern = Pattern.compile(regex);
        Matcher encryptedMatcher = encryptedPattern.matcher(jsJson);
        return encryptedMatcher.find();
    }

    /**
     * Parses the js JSON object and returns a decrypted values in the payload field
     *
     * @param jsJson - The JSON object returned from js
     * @return String containing the decrypted contents of the payload field
     */
    public static String getDecryptedThemeJson(String jsJson) {
        String regex = "\"payload\":\"([^\"]+)\"";
        Pattern payloadPattern = Pattern.compile(regex);
        Matcher payloadMatcher = payloadPattern.matcher(jsJson);
        // The find result is not checked. Callers must ensure a payload field exists, or group(1)
        // throws IllegalStateException.
        payloadMatcher.find();
        String payload = payloadMatcher.group(1);

        String encryptedRegex = "\"encrypted\":true";
        Pattern encryptedPattern = Pattern.compile(encryptedRegex);
        Matcher encryptedMatcher = encryptedPattern.matcher(jsJson);
        if (encryptedMatcher.find()) {
            try {
                // Key and IV are fixed 16-byte values, giving AES-128 in CBC mode.
                IvParameterSpec iv = new IvParameterSpec("zRJDVqPxb-NJ*N-0".getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec("cn05e<z)F6F=zLBd".getBytes("UTF-8"), "AES");

                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

                byte[] decryptedBytes = cipher.doFinal(android.util.Base64.decode(payload.getBytes(), android.util.Base64.DEFAULT));
                String decryptedJson = new String(decryptedBytes, "UTF-8");
                return decryptedJson;
            } catch (final InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | NoSuchPaddingException | UnsupportedEncodingException
                    | BadPaddingException | IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            // A decryption failure returns an empty string, never null.
            return "";
        } else {
            return payload == null ? "" : payload;
        }
    }

    /**
     * Method to verify the signature of a JS JSON object being returned to this app. If the data has been corrupted,
     * the signature in the JSON will not verify against the embedded public key.
     *
     * @param jsonTheme - The String representation of the JSON object and signature
     * @return boolean - true if the signature generated from the JSON object matches the one sent in the bundle, and false if not.
     */
    public static boolean verifyThemeJsonSignature(String jsonTheme) {
        try {

            // Reuses the bundle signature size as a minimum length for theme JSON.
            if (jsonTheme.length() < SIGNATURE_SECTION_SIZE) return false;

            // Get the payload from the JSON object.
            String payloadRegex = "\"payload\":\"([^\"]+)\"";
            Pattern payloadPattern = Pattern.compile(payloadRegex);
            Matcher payloadMatcher = payloadPattern.matcher(jsonTheme);
            if (!payloadMatcher.find()) return false;

            String payload = payloadMatcher.group(1);

            // For an encrypted theme, the signature covers the decrypted plaintext, not the base64
            // ciphertext. If decryption fails, the check runs against an empty string.
            if (isEncrypted(jsonTheme)) {
                payload = getDecryptedThemeJson(jsonTheme);
            }

            // get the signature from the JSON
            String signatureRegex = "\"signature\":\"([^\"]+)\"";
            Pattern signaturePattern = Pattern.compile(signatureRegex);
            Matcher signatureMatcher = signaturePattern.matcher(jsonTheme);
            if (!signatureMatcher.find()) return false;
            String encodedSignature = signatureMatcher.group(1);

            java.security.Signature sig = java.security.Signature.getInstance(SHA256WITH_RSA);
            sig.initVerify(getPublicKey());
            sig.update(payload.getBytes());
            byte[] decodedSignature = android.util.Base64.decode(encodedSignature.getBytes(), android.util.Base64.DEFAULT);
            return sig.verify(decodedSignature);

        } catch (java.security.NoSuchAlgorithmException | SignatureException | InvalidKeyException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns an instance of an RSAPublicKey built from the embedded base64 encoded public key.
     *
     * @return RSAPublicKey - An object that implements a public key to verify signed data with RSA, or null on failure
     */
    private static RSAPublicKey getPublicKey() {
        RSAPublicKey pubKey = null;
        //This publicKey is base 64 encoded
        final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA3UhslzHjt2IR9/2o0zOhI1VnV6yl8EAkYLWio6WeVEFPMM0WvnfT05gve3jA5zNXyIXjjDQBbnhup2LNdRiQcszSfpYxiLWC3iPmQzXn5mdE/OYOneDzrVXYYDHGin7odRQyxfqzGg9+ikQKc2QQBV4JLHmROys9Yo/1AihHZXJ9XBuDX9rzoUyZYwIDyMhGq/6LrQhQ4A7OeQQXuca1BZZIOuiWw0xUTybRFWe0/iW6Yh1irfcpunfIq/dRwpb7pNA6D+Sne8aAYBjOIcsmvztYPxXdEJaQ0q2Pvhx5tq6pJqcF+rbJ5Zly7uOasYHTOv+D+jhNUFO16XkdJ62ljwIDAQAB";
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(android.util.Base64.decode(publicKey.getBytes(), android.util.Base64.DEFAULT));
            pubKey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    public static boolean getLanravoSecure() {
        // Secure only when the root check has run and found no root, and, if attestation was checked,
        // it passed both basic integrity and the CTS profile match.
        return sHasCheckedRootedDevice && !sIsDeviceRooted && (!sHasCheckedAttestation || (sBasicIntegrity && ctsProfileMatch));
    }

    /**
     * Parse the JWS Base64, UrlSafe result that was returned from Android, and determine the two pass/fail checks that have been included
     * that determine if the SDK should proceed.
     * @param result - The result that comes from the Android API
     */
    private static void parseJWSResult(String result) {
        if (result != null) {
            // A JWS is three dot-separated segments. Only the middle one, the URL-safe base64
            // payload, is read.
            String[] jwtContent = result.split("\\.");
            if (jwtContent.length > 1) {
                byte[] payloadDetailsBytes =  Base64Utils.decodeUrlSafe(jwtContent[1]);
                Gson gson = new Gson();
                String json = new String(payloadDetailsBytes, Charset.defaultCharset());
                Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
                Map<String, Object> myMap = gson.fromJson(json, type);
                // Set before the fields are read. A payload missing either field still counts as
                // checked, while the flags keep their earlier values, false by default.
                sHasCheckedAttestation = true;
                // The map keys are stored in ROT47 form and decoded at run time.
                Object basicIntegrity = myMap.get(rotate47("32D:4x?E68C:EJ"));
                Object ctsProfile = myMap.get(rotate47("4ED!C@7:=6|2E49"));
                if (basicIntegrity != null) {
                    // Gson maps JSON booleans to Boolean. A non-boolean value here throws
                    // ClassCastException.
                    sBasicIntegrity = (boolean) basicIntegrity;
                }
                if (ctsProfile != null) {
                    ctsProfileMatch = (boolean) ctsProfile;
                }
            }
        }
    }
    /**
     * Applies ROT47 to the printable ASCII characters of a String and returns the result.
     */
    public static String rotate47(String input) {
        StringBuilder result = new StringBuilder();
        for (char ch : input.toCharArray()) {
            // Only printable ASCII 33 to 126 rotates. For example, 'A' (65) gives (65 + 14) % 94 +
            // 33 = 112, which is 'p'. Applying the method twice returns the input, and spaces and
            // non-ASCII characters are unchanged.
            if (ch > 32 && ch < 127) {
                ch += 14;
                ch = (char) (ch % 94 + 33);
            }

            result.append(ch);
        }

        return result.toString();
    }


    /**
     * This method requests a SafetyNet attestation and stores the resulting attestation state.
     */
    public static void getAttestation(final Context context) {
        final GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int available = availability.isGooglePlayServicesAvailable(context);
        // Without Play services nothing is requested, so the attestation flags stay unchecked.
        if (available == ConnectionResult.SUCCESS) {
            // Generate a nonce.
            String base = "pxK2$JpA@8BED8G3'E!CEqJJ}J3qax8H:%`CeG\"";
            SecureRandom sr = new SecureRandom();
            // A fresh 16-byte random nonce is created for each request.
            byte[] randomBytes = new byte[16];
            sr.nextBytes(randomBytes);

            // Send the attestation request to the SafetyNet Attestation API.
            SafetyNetClient client = SafetyNet.getClient(context);
            // The second argument to attest is the string above after ROT47.
            Task<SafetyNetApi.AttestationResponse> task = client.attest(randomBytes, rotate47(base));
            task
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.AttestationResponse response) {
                            SecurityUtil.parseJWSResult(response.getJwsResult());
                            // Stores 0 for neither check passing, 1 for basic integrity only, and
                            // 2 for a CTS profile match. A match gives 2 even when basic integrity
                            // is false.
                            int attestationState = 0;
                            if (SecurityUtil.sBasicIntegrity) {
                                attestationState = 1;
                            }
                            if (ctsProfileMatch) {
                                attestationState = 2;
                            }
                            LanravoPreferences.instance(context).setAttestationState(attestationState);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // On failure nothing is stored, and the earlier attestation state
                            // stays in place.
                            if (e instanceof ApiException) {
                                ApiException apiException = (ApiException) e;
                            }
                        }
                    });
        }
    }
}
