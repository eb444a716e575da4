/*
 * Stand-in for a shrunk, unserved dialog library class: the base of its dialogs. It makes the
 * content view through a(), plays the show and close animations on it, and keeps the outline and
 * shadow sizes that a subclass applies to its panels. Own code, written from its caller
 * com.sellalia.utils.DialogBuilderWrapper (the setters take the DialogParams fields named in
 * their comments).
 */
package c.b.b.d.b;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public abstract class a_2 extends Dialog {

    /** Outline width of the panels, in dp (strokeWidth). */
    protected float strokeWidth;
    /** Shadow radius of the texts, in dp (shadowRadius). */
    protected float shadowRadius;
    private c.b.a.b.a_2 showAnim;
    private c.b.a.b.a_2 closeAnim;
    private View content;
    private boolean closing;

    public a_2(Context context) {
        super(context);
    }

    /** Makes the content view. */
    protected abstract View a();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = a();
        setContentView(content);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (showAnim != null) {
            showAnim.a.setTarget(content);
            showAnim.a.start();
        }
    }

    @Override
    public void dismiss() {
        if (closeAnim == null || content == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (closing) {
            return;
        }
        closing = true;
        closeAnim.a.setTarget(content);
        closeAnim.a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                closing = false;
                close();
            }
        });
        closeAnim.a.start();
    }

    private void close() {
        super.dismiss();
    }

    /** Animation played when the dialog shows (titleStyle). */
    public a_2 b(c.b.a.b.a_2 anim) {
        showAnim = anim;
        return this;
    }

    /** Animation played before the dialog closes (buttonStyle). */
    public a_2 a(c.b.a.b.a_2 anim) {
        closeAnim = anim;
        return this;
    }

    public a_2 c(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public a_2 b(float shadowRadius) {
        this.shadowRadius = shadowRadius;
        return this;
    }
}
