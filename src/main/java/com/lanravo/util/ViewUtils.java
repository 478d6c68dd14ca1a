/*
 * Static helpers for views: orientation checks, showing views and the soft keyboard, typed view
 * lookup with click wiring, HTML text with inline drawable images, tier medal lookup, compact
 * number formatting, and adding views to an activity's decor view. The methods share no state, and
 * the constructor throws, so the class is used only through its static members.
 */
package com.lanravo.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.lanravo.R;

import java.util.Locale;

public final class ViewUtils {

    ViewUtils()
    {
        throw new RuntimeException("ViewUtils is intended to be used statically");
    }

    /**
     * Leaves the before and after callbacks empty so that a subclass needs to write only
     * onTextChanged.
     */
    public static abstract class TextChangedListener implements TextWatcher {
        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
        @Override
        public void afterTextChanged(final Editable s) {}
    }

    public static boolean isPortrait(final View view) {
        return isPortrait(view.getContext());
    }

    public static boolean isPortrait(final Context context) {
        final int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * GONE also frees the view's layout space. A null view is ignored.
     */
    public static void show(final View view, final boolean show) {
        final int visibility = show ? View.VISIBLE : View.GONE;
        if (null != view) view.setVisibility(visibility);
    }

    /**
     * Unlike the Activity overload, this one also marks the view clickable. The cast in byId is
     * unchecked, so a view of another type throws ClassCastException at the caller's assignment
     * rather than here.
     */
    public static <T extends View> T byIdWithClick(final View contextView, final int id, final View.OnClickListener listener) {
        final T view = byId(contextView, id);
        if (null != view) {
            view.setClickable(true);
            view.setOnClickListener(listener);
        }
        return view;
    }

    public static <T extends View> T byIdWithClick(final Activity context, final int id, final View.OnClickListener listener) {
        final T v = byId(context, id);
        if (v != null) {
            v.setOnClickListener(listener);
        }
        return v;
    }

    public static <T extends View> T byId(final Activity context, final int id) {
        return (T)context.findViewById(id);
    }

    public static <T extends View> T byId(final View contextView, final int id) {
        return (T)contextView.findViewById(id);
    }

    public static void fromHtml(TextView textView, int resId, Integer... replacements) {
        Context context = textView.getContext();
        // Spreading the Integer array as Object[] passes each value as its own format argument;
        // for example, a string "%1$d of %2$d" with 3 and 5 becomes "3 of 5".
        String text = context.getString(resId, (Object[]) replacements);
        fromHtml(textView, text);
    }

    public static void fromHtml(TextView textView, String src, Integer... replacements) {
        String text = String.format(src, (Object[]) replacements);
        fromHtml(textView, text);
    }

    public static void fromHtml(final TextView view, String text) {
        fromHtml(view, text, Gravity.TOP);
    }

    public static void fromHtml(final TextView view, String text, final int gravity) {
        Html.ImageGetter imageGetter = new Html.ImageGetter() {

            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                try {
                    // The img src is parsed as a decimal drawable resource ID. A non-number or an
                    // unknown ID is logged, and null is returned for that image.
                    drawable = view.getContext().getResources().getDrawable(Integer.parseInt(source));
                    if (drawable instanceof BitmapDrawable) {
                        ((BitmapDrawable) drawable).setGravity(gravity);
                    }

                    int descent = 0;
                    if (view.getPaint() != null) {
                        descent = view.getPaint().getFontMetricsInt().descent;
                    }
                    // Adds the font descent to the height so the image reaches the lowest point of
                    // the text line; for example, a 24-px image with a descent of 5 gets bounds of
                    // 24 by 29.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() + descent);
                }  catch (Resources.NotFoundException nfe) {
                    ContraUtils.log(getClass().getSimpleName(), "e", nfe, "Image not found. Check the ID.");
                } catch (NumberFormatException nfe) {
                    ContraUtils.log(getClass().getSimpleName(), "e", nfe, "Source string not a valid resource ID.");
                }
                return drawable;
            }
        };

        view.setText(Html.fromHtml(text, imageGetter, null));
    }

    public static void showKeyboard(final View view) {
        if (view == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(final View view) {
        if (view == null) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags of 0 hide the keyboard whether it was shown implicitly or not; the window token
        // ties the request to the view's window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only 2, 3, 4 and 6 have their own medals. Any other multiplier, 5 included, gets the 1x
     * medal.
     */
    public static int getTierImage(int multiplier) {
        int tierImageRes;
        switch(multiplier) {
            case 2:
                tierImageRes = R.drawable.ic_2x_tier_medal;
                break;
            case 3:
                tierImageRes = R.drawable.ic_3x_tier_medal;
                break;
            case 4:
                tierImageRes = R.drawable.ic_4x_tier_medal;
                break;
            case 6:
                tierImageRes = R.drawable.ic_6x_tier_medal;
                break;
            default:
                tierImageRes = R.drawable.ic_1x_tier_medal;
                break;
        }
        return tierImageRes;
    }


    /**
     * Cuts the number to at most three significant digits by flooring, then appends K, M, B or T.
     * For example, 1234 gives floor(123.4) / 100 = 1.23 and "1.23K", and 999999 gives
     * floor(999.999) = 999 and "999K". B is the default suffix, used from 1e9 up to below 1e12.
     */
    public static String roundDown3SigFigs(double number) {
        String desiredFormat;
        String suffix = "B";
        if (number < 1e3) {
            // Below 1000, %.0f rounds rather than floors, so 12.6 shows as "13".
            desiredFormat = String.format(Locale.US, "%.0f", number);
            suffix = "";

        } else if (number < 1e4) {
            desiredFormat = String.format(Locale.US, "%.2f", (Math.floor(number / 1e1) / 1e2));
            suffix = "K";
        } else if (number < 1e5) {
            desiredFormat = String.format(Locale.US, "%.1f", (Math.floor(number / 1e2) / 1e1));
            suffix = "K";
        } else if (number < 1e6) {
            desiredFormat = String.format(Locale.US, "%.0f", Math.floor(number / 1e3));
            suffix = "K";

        } else if (number < 1e7) {
            desiredFormat = String.format(Locale.US, "%.2f", (Math.floor(number / 1e4) / 1e2));
            suffix = "M";
        } else if (number < 1e8) {
            desiredFormat = String.format(Locale.US, "%.1f", (Math.floor(number / 1e5) / 1e1));
            suffix = "M";
        } else if (number < 1e9) {
            desiredFormat = String.format(Locale.US, "%.0f", Math.floor(number / 1e6));
            suffix = "M";

        } else if (number < 1e10) {
            desiredFormat = String.format(Locale.US, "%.2f", (Math.floor(number / 1e7) / 1e2));
        } else if (number < 1e11) {
            desiredFormat = String.format(Locale.US, "%.1f", (Math.floor(number / 1e8) / 1e1));

        } else if (number < 1e12) {
            desiredFormat = String.format(Locale.US, "%.0f", Math.floor(number / 1e9));
        } else {
            // From 1e12 up, the value is in trillions with two decimals and no higher tier, so
            // 1.5e12 gives "1.5T", and 2.5e13 gives 2500 / 100 = 25 and "25T".
            desiredFormat = String.format(Locale.US, "%.2f", (Math.floor(number / 1e10) / 1e2));
            suffix = "T";
        }

        // The trims cut trailing zeros counted from the end, whatever the number of integer
        // digits. For example, "2.00" becomes "2", "20.0" becomes "20", "15.00" becomes "15", and
        // "1.50" becomes "1.5", which adds the suffix to make "1.5K".
        if (desiredFormat.contains(".")) {
            if(desiredFormat.endsWith(".00")) {
                desiredFormat = desiredFormat.substring(0, desiredFormat.length() - 3);
            } else if(desiredFormat.endsWith(".0")) {
                desiredFormat = desiredFormat.substring(0, desiredFormat.length() - 2);
            } else if (desiredFormat.endsWith("0")) {
                desiredFormat = desiredFormat.substring(0, desiredFormat.length() - 1);
            }
        }
        desiredFormat += suffix;

        return desiredFormat;
    }

    public static void placeholderToast(Context context,
                                        String message) {
        /* STUB */
    }

    /**
     * Nothing is added when either argument is null or the decor view isn't a ViewGroup.
     */
    public static void addToDecorView(Activity activity, View view) {
        if (null != activity && null != view) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof ViewGroup) {
                ((ViewGroup) decorView).addView(view);
            }
        }
    }

    /**
     * Uses the same null and ViewGroup checks as addToDecorView, so removal is skipped in the same
     * cases.
     */
    public static void removeFromDecorView(Activity activity, View view) {
        if (null != activity && null != view) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView instanceof ViewGroup) {
                ((ViewGroup) decorView).removeView(view);
            }
        }
    }
}
