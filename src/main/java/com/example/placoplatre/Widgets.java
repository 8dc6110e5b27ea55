/*
 * Formats numbers for display and builds three custom views in code, styled from Theme colours and
 * Fonts typefaces. groupInt feeds money, MoneyFmt wraps money, and countUp can drive any Fmt from
 * a ValueAnimator, so MoneyFmt and AreaFmt both work as count-up formatters. Field wraps an
 * EditText in a rounded box whose border is rebuilt from its focus and error flags. Segmented and
 * ToggleSwitch keep their animated geometry in fields that their draw methods read, and they
 * invalidate on each animator frame.
 */
package com.example.placoplatre;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Reusable themed UI widgets: a focus-glowing {@link #Field input field}, a
 * sliding-pill {@link #Segmented segmented control}, a {@link #ToggleSwitch},
 * count-up animations, and number formatting helpers.
 *
 * <p>All widgets read {@link Theme} on creation.
 */
public final class Widgets {

    private Widgets() { }

    /** Group an integer with no-break spaces, french-numbers style (1 250 000). */
    public static String groupInt(long v) {
        // The US locale fixes the comma as the grouping separator, so the replace always finds it.
        // For example, 1250000 becomes "1,250,000" and then "1 250 000" with no-break spaces, and
        // -1500 becomes "-1 500".
        return String.format(java.util.Locale.US, "%,d", v).replace(',', '\u00A0');
    }

    /** "1 250 000 MRU" — amount grouped, no-break space, then the currency code. */
    public static String money(long v, boolean rtl, String code) {
        String s = groupInt(v) + "\u00A0" + code;
        // When rtl is true, two Unicode directional marks are put in front of the string.
        // Otherwise the grouped amount and code are returned unchanged.
        return rtl ? "\u200F\u200E" + s : s;
    }

    /** A float without a trailing ".0" — 1250.0 → "1250", 99.5 → "99.5". */
    public static String plain(float v) {
        // Whole values go through a long cast so they print without ".0": 1250.0 becomes "1250".
        if (v == Math.rint(v)) return String.valueOf((long) v);
        // Two decimals, then trailing zeros dropped: 99.5 → "99.50" → "99.5", 2.999 → "3.00" → "3",
        // while 1.25 stays "1.25".
        String s = String.format(java.util.Locale.US, "%.2f", v);
        if (s.endsWith(".00")) return s.substring(0, s.length() - 3);
        // After ".00" is ruled out, at most one trailing zero can remain, as in "1.20", which
        // becomes "1.2".
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    // ---- count-up: animate a number up to a target --------------------

    /** Animate a TextView's number counting up to [target]. */
    public static void countUp(TextView tv, float target, long durMs, final Fmt fmt) {
        // Shows the start value at once, so the view does not keep its previous text until the
        // first animator frame.
        tv.setText(fmt.format(0f));
        ValueAnimator a = ValueAnimator.ofFloat(0f, target);
        a.setDuration(durMs);
        a.setInterpolator(new android.view.animation.DecelerateInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                // Each frame reformats the animated value. The decelerate interpolator makes the
                // digits slow down as they near the target.
                tv.setText(fmt.format((float) a.getAnimatedValue()));
            }
        });
        a.start();
    }

    /**
     * Turns an animated float into display text. It returns CharSequence so formatters can attach
     * spans.
     */
    public interface Fmt {
        CharSequence format(float v);
    }

    public static final class MoneyFmt implements Fmt {
        private final boolean rtl; private final String code;
        public MoneyFmt(boolean rtl, String code) { this.rtl = rtl; this.code = code; }
        /**
         * The cast truncates, so 1249.9 shows as 1249 until the frame that reaches the target.
         */
        public CharSequence format(float v) { return money((long) v, rtl, code); }
    }

    public static final class AreaFmt implements Fmt {
        private final String unit;
        /**
         * Picks one of two unit suffixes from ar. Each suffix starts with a no-break space so it
         * never wraps away from the number.
         */
        public AreaFmt(boolean ar) { this.unit = ar ? "\u00A0\u0645\u00B2" : "\u00A0m\u00B2"; }
        public CharSequence format(float v) {
            // Always two decimals, so 12.5 shows as "12.50" followed by the unit.
            SpannableStringBuilder b = new SpannableStringBuilder(String.format(java.util.Locale.US, "%.2f", v));
            int s = b.length(); b.append(unit);
            // Both spans cover only the appended unit, from s to the end, so the unit is drawn at
            // half size in the dim colour while the digits are unchanged.
            b.setSpan(new RelativeSizeSpan(0.5f), s, b.length(), 0);
            b.setSpan(new ForegroundColorSpan(Theme.TEXT_DIM), s, b.length(), 0);
            return b;
        }
    }

    // ---- Field: a rounded input box that glows on focus ---------------

    /**
     * A rounded input box with an inline unit suffix that glows in the accent
     * colour on focus and turns red while an error is shown.
     */
    public static final class Field implements android.view.View.OnFocusChangeListener,
            android.text.TextWatcher {
        /**
         * The view callers add to their layouts. wrap and et live inside it.
         */
        public final LinearLayout root;      // optional label + input row
        public final EditText et;
        public final TextView unitTv;
        private final Context context;
        private final LinearLayout wrap;     // the rounded box: input + unit
        /**
         * Together these pick the border colour in refresh.
         */
        private boolean focused, error;
        private View.OnFocusChangeListener extra;

        /**
         * A null label skips the label row. heightDp sets the height of the rounded box only, not
         * of the whole field.
         */
        public Field(Context ctx, String label, String unit, int heightDp, int textSp, String hint) {
            context = ctx;
            root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            if (label != null) {
                TextView l = new TextView(ctx);
                l.setText(label);
                l.setTextSize(12);
                l.setTextColor(Theme.TEXT_DIM);
                l.setTypeface(Fonts.regular());
                l.setIncludeFontPadding(false);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = Theme.dp(ctx, 8);
                root.addView(l, lp);
            }
            wrap = new LinearLayout(ctx);
            wrap.setOrientation(LinearLayout.HORIZONTAL);
            wrap.setGravity(Gravity.CENTER_VERTICAL);

            et = new EditText(ctx);
            et.setSingleLine(true);
            // Decimal numeric keyboard. integerOnly replaces this with plain digits.
            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et.setTextSize(textSp);
            et.setTextColor(Theme.TEXT);
            et.setHint(hint);
            et.setHintTextColor(Theme.alpha(Theme.TEXT_DIM, 0x99));
            et.setTypeface(Fonts.regular());
            et.setBackground(null); // the wrapper draws the box
            et.setIncludeFontPadding(false);
            et.setPaddingRelative(Theme.dp(ctx, 16), 0, Theme.dp(ctx, 8), 0);
            // Selecting all on focus lets a new entry replace the old value without deleting
            // first.
            et.setSelectAllOnFocus(true);
            et.setHighlightColor(Theme.alpha(Theme.ACCENT, 0x44)); // accent selection
            et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // The Field receives its own focus and text events. Setting another focus listener
            // directly on et would replace this one and stop the glow, so extra behaviour should
            // go through setExtraFocus.
            et.setOnFocusChangeListener(this);
            et.addTextChangedListener(this);
            // Zero width with weight 1 lets the input take all the width left after the unit
            // label.
            wrap.addView(et, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));

            unitTv = new TextView(ctx);
            unitTv.setText(unit);
            unitTv.setTextSize(14);
            unitTv.setTextColor(Theme.ACCENT_TEXT);
            unitTv.setTypeface(Fonts.bold());
            unitTv.setIncludeFontPadding(false);
            unitTv.setPaddingRelative(0, 0, Theme.dp(ctx, 16), 0);
            wrap.addView(unitTv, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            root.addView(wrap, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Theme.dp(ctx, heightDp)));
            // Draws the initial, unfocused, error-free box.
            refresh();
        }

        private void refresh() {
            // Error wins over focus: a focused field showing an error gets the DANGER border. With
            // neither flag set, the colour is 0, which is fully transparent.
            int border = error ? Theme.DANGER : (focused ? Theme.ACCENT : 0);
            wrap.setBackground(Theme.stroke(Theme.SURFACE_ALT, border, Theme.dp(context, 2), Theme.dp(context, 12)));
        }

        public String text() { return et.getText().toString(); }
        public void setText(String v) { et.setText(v); }

        public void setError(boolean e) {
            // Skips rebuilding the background when the state does not change.
            if (error == e) return;
            error = e; refresh();
        }

        /**
         * Drops the decimal flag set in the constructor.
         */
        public void integerOnly() { et.setInputType(InputType.TYPE_CLASS_NUMBER); }

        /** Secondary focus listener, kept separate from the built-in glow
         *  listener so neither clobbers the other. */
        public void setExtraFocus(View.OnFocusChangeListener l) { extra = l; }

        /** Make this field the keyboard "done" action. */
        public void setDone(TextView.OnEditorActionListener l) {
            // Replaces the NEXT action set in the constructor.
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
            et.setOnEditorActionListener(l);
        }

        public void onFocusChange(View v, boolean hasFocus) {
            focused = hasFocus;
            refresh();
            // The glow is refreshed before the secondary listener runs.
            if (extra != null) extra.onFocusChange(v, hasFocus);
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void afterTextChanged(android.text.Editable s) {
            // Any edit clears the error, including text set from code through setText, because
            // that also notifies text watchers.
            if (error) setError(false); // typing clears the error
        }
    }

    // ---- Segmented: a pill tab group with a sliding indicator ---------

    /**
     * Segmented control: a rounded track with a gradient pill under the selected
     * item. The pill SLIDES between items rather than jumping — done by
     * animating the horizontal bounds of the indicator box.
     */
    public static class Segmented extends LinearLayout {
        public interface Listener { void onSelect(int index); }

        private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF indBox = new RectF();
        private final ArrayList<TextView> items = new ArrayList<>();
        /**
         * Index of the selected item. It must be a valid child index, since onLayout reads the
         * child at this position.
         */
        private int selected;
        private ValueAnimator anim;
        /**
         * Becomes true after the first layout with children. Until then no indicator is drawn and
         * select does not animate.
         */
        private boolean placed;
        private final int inset, radius;
        /**
         * Left and right edges of the selected child, in this view's coordinates, before the inset
         * is applied.
         */
        private float curL, curR; // current animated indicator bounds
        private final Listener listener;

        public Segmented(Context ctx, String[] labels, int initial, int heightDp, Listener l) {
            super(ctx);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            selected = initial;
            listener = l;
            inset = Theme.dp(ctx, 4);
            radius = Theme.dp(ctx, 12);
            setBackground(Theme.fill(Theme.SURFACE_ALT, Theme.dp(ctx, 16)));

            for (int i = 0; i < labels.length; i++) {
                final int idx = i;
                TextView tv = new TextView(ctx);
                tv.setText(labels[i]);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(14);
                tv.setIncludeFontPadding(false);
                tv.setClickable(true);
                // The ripple is inset by the same amount as the indicator, so the touch feedback
                // matches the pill's shape.
                tv.setBackground(Theme.inset(Theme.ripple(Theme.TEXT, radius), inset));
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                        select(idx, true);
                    }
                });
                // Zero width with weight 1 gives every item an equal share of the track.
                addView(tv, new LayoutParams(0, Theme.dp(ctx, heightDp), 1f));
                items.add(tv);
            }
            styleItems();
        }

        private void styleItems() {
            for (int i = 0; i < items.size(); i++) {
                TextView tv = items.get(i);
                boolean sel = i == selected;
                tv.setSelected(sel);
                // The selected label uses the on-accent colour because it sits over the gradient
                // pill.
                tv.setTextColor(sel ? Theme.ON_ACCENT : Theme.TEXT_DIM);
                tv.setTypeface(sel ? Fonts.bold() : Fonts.regular());
            }
        }

        @Override
        protected void onLayout(boolean c, int l, int t, int r, int b) {
            super.onLayout(c, l, t, r, b);
            if (getChildCount() == 0) return;
            // Snaps the indicator to the selected child on the first layout, and on any later
            // layout that happens while no slide is running, such as a resize. A layout during a
            // slide leaves curL and curR alone so the slide is not cut short.
            if (!placed || anim == null || !anim.isRunning()) {
                View sel = getChildAt(selected);
                curL = sel.getLeft(); curR = sel.getRight();
                placed = true;
            }
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (placed) {
                // The pill sits inset on all four sides within the selected slot and the track
                // height.
                indBox.set(curL + inset, inset, curR - inset, getHeight() - inset);
                // The gradient is rebuilt each frame across the pill's current width, so the
                // colours travel with it.
                indicatorPaint.setShader(new LinearGradient(indBox.left, 0, indBox.right, 0,
                        Theme.G1, Theme.G2, Shader.TileMode.CLAMP));
                canvas.drawRoundRect(indBox, radius, radius, indicatorPaint);
            }
            // The indicator is drawn before the children so the labels appear on top of it.
            super.dispatchDraw(canvas);
        }

        /** Select an item, sliding the indicator. [animate]=false skips the listener callback. */
        public void select(int idx, boolean animate) {
            // Choosing the current index does nothing and fires no callback.
            if (idx == selected) return;
            selected = idx;
            styleItems();
            // Before layout the children have no bounds to animate to. Only the style and the
            // callback run, and onLayout places the pill later.
            if (!placed) { if (listener != null && animate) listener.onSelect(idx); return; }

            final View sel = getChildAt(idx);
            // Cancelling stops an earlier slide from writing curL and curR.
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(220);
            anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
            // The slide starts from the current bounds, even mid-slide, so quick taps redirect it
            // smoothly. From 0..100 toward 100..200, f = 0.5 gives 50..150.
            final float fl = curL, fr = curR;
            final float tl = sel.getLeft(), tr = sel.getRight();
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    float f = (float) a.getAnimatedValue();
                    curL = fl + (tl - fl) * f;
                    curR = fr + (tr - fr) * f;
                    invalidate();
                }
            });
            anim.start();
            // The listener fires when the slide starts, not when it ends.
            if (listener != null && animate) listener.onSelect(idx);
        }
    }

    // ---- Switch: a pill toggle ----------------------------------------

    /**
     * Custom switch: a pill whose track blends to the accent colour when on,
     * the thumb sliding across.
     */
    public static class ToggleSwitch extends View {
        private boolean on;
        private ValueAnimator anim;
        /**
         * Drives both the thumb position and the colour blends in onDraw.
         */
        private float position; // 0 off .. 1 on, animates
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        public ToggleSwitch(Context ctx, boolean initial) {
            super(ctx);
            on = initial;
            position = initial ? 1f : 0f;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        public boolean isOn() { return on; }

        public void setOn(boolean v, boolean animate) {
            // The on flag updates immediately, even while the animation is still running.
            on = v;
            if (anim != null) anim.cancel();
            if (!animate) { position = v ? 1f : 0f; invalidate(); return; }
            // Animates from the current position, so reversing mid-way continues smoothly. At 0.4,
            // turning off runs 0.4 down to 0.
            anim = ValueAnimator.ofFloat(position, v ? 1f : 0f);
            anim.setDuration(200);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator a) {
                    position = (float) a.getAnimatedValue();
                    invalidate();
                }
            });
            anim.start();
        }

        @Override protected void onMeasure(int ws, int hs) {
            // Ignores the measure specs and always asks for 52 by 32 dp.
            setMeasuredDimension(Theme.dp(getContext(), 52), Theme.dp(getContext(), 32));
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            paint.setColor(Theme.blend(Theme.TRACK_OFF, Theme.G2, position));
            r.set(0, 0, w, h);
            // A corner radius of half the height makes the ends fully round.
            canvas.drawRoundRect(r, h / 2f, h / 2f, paint);
            // The thumb radius leaves a 4 dp margin: at a height of 32 dp the radius is 12 dp.
            float thumb = h / 2f - Theme.dpf(getContext(), 4f);
            boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            float cxStart = h / 2f, cxEnd = w - h / 2f;
            // The thumb centre moves between h/2 and w - h/2, which is 16 to 36 dp at the measured
            // size. In RTL the direction is mirrored, so off sits at the right.
            float cx = rtl ? cxEnd + (cxStart - cxEnd) * position
                    : cxStart + (cxEnd - cxStart) * position;
            // The thumb fades from its off colour to the on-accent colour as position goes from 0
            // to 1.
            paint.setColor(Theme.blend(Theme.THUMB_OFF, Theme.ON_ACCENT, position));
            canvas.drawCircle(cx, h / 2f, thumb, paint);
        }
    }
}
