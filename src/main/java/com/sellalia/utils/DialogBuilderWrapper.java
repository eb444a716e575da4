/*
 * Turns a DialogParams record into a configured c.b.b.d.a_2 dialog. Callers fill DialogParams
 * through its public fields or chained setters and call create() to wrap it. They then call
 * build(), which picks a constructor by which item source is set and forwards each option whose
 * value differs from its -1 default. applyOptions then sets the remaining style and cancel
 * behaviour. The params object is held by reference, so changes made to it after create() still
 * affect a later build().
 */
package com.sellalia.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class DialogBuilderWrapper {
    private final DialogParams params;

    public DialogBuilderWrapper(DialogParams params) {
        this.params = params;
    }

    /**
     * Item sources are checked in a fixed order: itemsArray wins over items, which wins over
     * listAdapter, so if more than one is set only the first non-null is used. Numeric options use
     * -1 to mean not set and are skipped. showDivider, layoutAnimation and cancelText are always
     * passed on, so their defaults take effect unless changed: true, null, and the preset cancel
     * label.
     */
    public c.b.b.d.a_2 build() {

        c.b.b.d.a_2 dialog = null;

        if (params.itemsArray != null) {
            dialog = new c.b.b.d.a_2(params.context, params.itemsArray, params.customView);
        } else if (params.items != null) {
            dialog = new c.b.b.d.a_2(params.context, params.items, params.customView);
        } else if (params.listAdapter != null) {
            dialog = new c.b.b.d.a_2(params.context, params.listAdapter, params.customView);
        }
        if (params.buttonColor != -1) {
            dialog.f(params.buttonColor);
        }
        if (!TextUtils.isEmpty(params.message)) {
            dialog.b(params.message);
        }
        if (params.alpha != -1) {
            dialog.i(params.alpha);
        }
        if (params.dimAmount != -1) {
            dialog.j(params.dimAmount);
        }
        if (params.titleColor != -1) {
            dialog.g(params.titleColor);
        }
        dialog.a(params.showDivider);
        if (params.positiveColor != -1) {
            dialog.e(params.positiveColor);
        }
        if (params.widthRatio != -1) {
            dialog.e(params.widthRatio);
        }
        if (params.gravity != -1) {
            dialog.b(params.gravity);
        }
        if (params.textSize != -1) {
            dialog.f(params.textSize);
        }
        if (params.negativeColor != -1) {
            dialog.c(params.negativeColor);
        }
        if (params.padding != -1) {
            dialog.d(params.padding);
        }
        if (params.marginTop != -1) {
            dialog.h(params.marginTop);
        }
        if (params.cornerRadius != -1) {
            dialog.g(params.cornerRadius);
        }
        dialog.a(params.layoutAnimation);
        if (params.animStyle != -1) {
            dialog.a(params.animStyle);
        }
        dialog.a(params.cancelText);
        if (params.elevation != -1f) {
            dialog.d(params.elevation);
        }
        applyOptions(dialog);

        return dialog;
    }

    /**
     * Runs after all of build's setters. titleStyle and buttonStyle are passed even when null.
     * cancelable and canceledOnTouchOutside both default to false, so the dialog can be dismissed
     * neither by the back key nor by an outside touch unless a caller enables them.
     */
    private void applyOptions(c.b.b.d.b.a_2 dialog) {
        dialog.b(params.titleStyle);
        dialog.a(params.buttonStyle);

        if (params.strokeWidth != -1) {
            dialog.c(params.strokeWidth);
        }
        if (params.shadowRadius != -1) {
            dialog.b(params.shadowRadius);
        }

        dialog.setCancelable(params.cancelable);
        dialog.setCanceledOnTouchOutside(params.canceledOnTouchOutside);
    }

    /**
     * Mutable option holder: every field is public and may be set directly, while the setters
     * return this for chaining.
     */
    public static class DialogParams {

        public Context context;

        public c.b.a.b.a_2 titleStyle;

        public c.b.a.b.a_2 buttonStyle;

        public String message;

        public boolean cancelable = false;

        public boolean canceledOnTouchOutside = false;

        public int gravity = -1;

        public ArrayList<c.b.b.a.a_2> items;

        public boolean showDivider = true;

        public int titleColor = -1;

        public String[] itemsArray;

        public View customView;

        public float dimAmount = -1f;

        public float widthRatio = -1f;

        public int buttonColor = -1;

        public int positiveColor = -1;

        public float textSize = -1f;

        public int negativeColor = -1;

        public int padding = -1;

        public float marginTop = -1f;

        public float strokeWidth = -1f;

        public float cornerRadius = -1f;

        public BaseAdapter listAdapter;

        public LayoutAnimationController layoutAnimation;

        public String cancelText = "取消";

        public float alpha = -1f;

        public float elevation = -1f;

        public int animStyle = -1;

        public float shadowRadius = -1f;

        public DialogParams setContext(Context context) {
            this.context = context;
            return this;
        }

        public DialogParams setMessage(String message) {
            this.message = message;
            return this;
        }
        public DialogParams setHeight(int height) {
            this.dimAmount = height;
            return this;
        }

        public DialogParams setItems(String[] itemsArray) {
            this.itemsArray = itemsArray;
            return this;
        }

        /**
         * Each call makes a new wrapper that shares this same params object.
         */
        public DialogBuilderWrapper create() {
            return new DialogBuilderWrapper(this);
        }
    }
}
