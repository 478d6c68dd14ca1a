/*
 * Derives two fingerprints of the installed APK from the CRC-32 values of selected zip entries
 * combined with a digest of the signing certificate's public key. fingerprint opens the APK,
 * builds both strings in one pass and caches them in static fields, and extendedFingerprint calls
 * fingerprint to fill that cache. A failure to find the package or open the APK returns null and
 * leaves both caches empty, so a later call tries again.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.text.Regex;

public class Fingerprint {
    public static final String TAG = "FINGERPRINT";
    private static final String HEADER = "$android$v0$";
    private static final String HEADER_2 = "$android$v1$";

    private static String sFingerprint;
    private static String sExtendedFingerprint;

    public static String fingerprint(Context context) {
        if (sFingerprint == null) {
            try {
                // Open the app.apk as a zip file to be able to read the
                // contents directly and also parse the certificate
                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_SIGNATURES);

                // publicSourceDir is the path of the installed APK, which is read here as a plain
                // zip archive.
                ZipFile zf = new ZipFile(info.applicationInfo.publicSourceDir);
                String[] checksums = checksum(zf, false);
                String check1 = checksums[0];
                String check2 = checksums[1];

                String certificate = certificate(zf);

                zf.close();

                // The same certificate string is appended to both checksum strings, so a change to
                // either the tracked files or the signing key changes both fingerprints.
                String fp = check1 + certificate;
                String fp2 = check2 + certificate;

                // The first result is lowercase hex SHA-1 of the dash-joined decimal CRC list plus
                // the certificate; the extended one is Base64 SHA-256 of the fixed-width hex CRC
                // list plus the certificate.
                sFingerprint = HEADER + SHA1(fp.getBytes());
                sExtendedFingerprint = HEADER_2 + SHA256(fp2.getBytes());
                return sFingerprint;

            } catch (PackageManager.NameNotFoundException e) {
                // This shouldn't happen
                return null;
            } catch (IOException e) {
                return null;
            }

        }

        return sFingerprint;
    }

    public static String extendedFingerprint(Context context) {
        if (sExtendedFingerprint == null)
            fingerprint(context);
        return sExtendedFingerprint;
    }


    private static String[] checksum(ZipFile zf, Boolean debug) {
        try {
            // Sorting by entry name makes both strings independent of the order in which entries
            // are stored in the archive.
            Comparator<ZipEntry> comparator = (ZipEntry f1, ZipEntry f2) -> f1.getName().compareTo(f2.getName());

            Enumeration<? extends ZipEntry> entries = zf.entries();
            ArrayList<ZipEntry> list = new ArrayList<ZipEntry>();
            // Get all the entries
            while (entries.hasMoreElements()) {
                list.add(entries.nextElement());
            }
            // Sort the entries according to their names (file path)
            Collections.sort(list, comparator);
            // Step through the entries
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();

            // Matches any path containing assets/, .dex or res/xml/, a wider set than the first
            // list, which leaves out res/xml/.
            Regex regex = new Regex("assets/|\\.dex|res/xml/");
            boolean first = true;
            for (ZipEntry entry : list) {
                String path = entry.getName();
                if (!entry.isDirectory()) {
                    // First list: decimal CRCs joined by dashes; for example, CRCs 305419896 and
                    // 42 give "305419896-42".
                    if (path.contains("assets/") || path.contains(".dex")) {
                        long checksum = entry.getCrc();
                        if (debug) {
                            ContraUtils.log(TAG, "d", "File: " + entry.getName() + "-" + entry.getCrc());
                        }
                        if (first) {
                            sb.append(checksum);
                            first = false;
                        } else {
                            sb.append("-").append(checksum);
                        }
                    }

                    // Second list: CRCs as fixed 8-digit lowercase hex, concatenated with no
                    // separator; for example, 42 becomes 0000002a.
                    if (regex.containsMatchIn(path)) {
                        // 8 hex digits with leading zeroes
                        sb2.append(String.format("%08x", entry.getCrc()));
                    }
                }
            }
            return new String[]{sb.toString(), sb2.toString()};
        } catch (Exception e) {
            ContraUtils.log(TAG, "d", "Could not open file at: " + zf);
            // On any failure both lists are empty, so the fingerprints then depend only on the
            // certificate.
            return new String[]{"", ""};
        }

    }

    private static String certificate(ZipFile zf) {
        InputStream is = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            // Looks for the DSA signature block first, then the RSA one; if neither exists, the
            // exception below is caught and an empty string is returned.
            ZipEntry ze = zf.getEntry("META-INF/CERT.DSA");
            if (ze == null) {
                ze = zf.getEntry("META-INF/CERT.RSA");
            }
            if (ze == null) {
                throw new IllegalStateException("Missing certificate");
            }

            is = zf.getInputStream(ze);
            X509Certificate cert = (X509Certificate) cf.generateCertificate(is);

            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert.getPublicKey().getEncoded());
            // The public key's encoding is digested here and that digest is hashed again by SHA1,
            // so the result is the hex of SHA-1 applied twice.
            return SHA1(publicKey);

        } catch (Exception e) {
            ContraUtils.log("Fingerprint", "e", e, "Could not get certificate");
            return "";
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ContraUtils.log("Fingerprint", "e", e,"Could not close stream");
                }
            }
        }
    }

    private static String SHA1(byte[] c) {
        try {

            MessageDigest digester = MessageDigest.getInstance("SHA1");
            digester.update(c);
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading
                // zero; byte 0x0a gives 266, "10a", then "0a".
                hexString.append(Integer.toString(
                        (aDigest & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    private static String SHA256(byte[] c) {
        try {

            MessageDigest digester = MessageDigest.getInstance("SHA256");
            digester.update(c);
            byte[] digest = digester.digest();
            // NO_WRAP keeps the Base64 text on one line with no trailing newline.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }
}
