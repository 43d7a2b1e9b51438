/*
 * Text view that sets a bundled asset font chosen by the turfTextFont attribute and can shrink its
 * text to fit one line. Both constructors run applyFont and then applyAutoSize, each reading the
 * TurfText styleable from the same attribute set. applyFont and loadTypeface are static, so other
 * TextViews can use the same font choice.
 */
package com.daldezo.turf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

import se.turfwars.android.R;

public class TurfText extends AppCompatTextView {

    private static void applyTypeface(TextView view, int typeface) {
        // The attribute value indexes FontStyle.values() in declaration order, so 0 is BODY and 5
        // is SUBHEADLINE; 6 or more throws ArrayIndexOutOfBoundsException.
        view.setTypeface(loadTypeface(view.getContext(), FontStyle.values()[typeface]));
    }

    public static void applyFont(TextView view, AttributeSet attrs) {
        final Context context = view.getContext();
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TurfText);
        // A missing attribute defaults to 0, which is BODY.
        applyTypeface(view, array.getInt(R.styleable.TurfText_turfTextFont, 0));
        array.recycle();
    }

    public static Typeface loadTypeface(Context context, TurfText.FontStyle fontStyle) {
        // Each call reads the font file from assets again; nothing is cached.
        return Typeface.createFromAsset(context.getAssets(), fontStyle.fileName);
    }

    public enum FontStyle {
        BODY("Montserrat-SemiBold.ttf"),
        CAPTION1("Montserrat-Bold.ttf"),
        CAPTION2("FiraSans-ExtraBold.ttf"),
        HEADLINE("FiraSans-SemiBold.ttf"),
        FOOTNOTE("Montserrat-Medium.ttf"),
        SUBHEADLINE("FiraSans-Medium.ttf");

        private final String fileName;

        FontStyle(String fileName) {
            this.fileName = fileName;
        }
    }

    public TurfText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        applyFont(this, attrs);
        applyAutoSize(context, attrs);
    }

    public TurfText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(this, attrs);
        applyAutoSize(context, attrs);
    }

    private void applyAutoSize(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TurfText);
        if (a.hasValue(R.styleable.TurfText_turfTextMaxSize)) {
            int maxTextSize = a.getDimensionPixelSize(R.styleable.TurfText_turfTextMaxSize, -1);
            // Auto-sizing applies only when the maximum is positive and smaller than the current
            // text size. For example, 40px text with a 30px maximum auto-sizes between at least
            // 6px and 30px in 1px steps.
            if (maxTextSize > 0) {
                int minTextSize = (int) getTextSize();
                if (maxTextSize < minTextSize) {
                    setSingleLine(false);
                    setMaxLines(1);
                    // The lower bound is at least 6px, even when the current auto-size minimum is
                    // smaller.
                    int minFontSize = Math.max(TextViewCompat.getAutoSizeMinTextSize(this),
                            6);
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, minFontSize,
                            maxTextSize, 1, TypedValue.COMPLEX_UNIT_PX);
                }
            }
        }
        // Recycled on every path, including when the attribute is absent.
        a.recycle();
    }
}
