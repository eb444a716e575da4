/*
 * Stand-in for a shrunk, unserved dialog library class: the animation set that a dialog
 * (c.b.b.d.b.a_2) plays on its content when it shows or closes. Own code, written from its caller
 * com.sellalia.utils.DialogBuilderWrapper.
 */
package c.b.a.b;

import android.animation.AnimatorSet;

public class a_2 {

    /** The animators; the dialog aims them at its content and starts them. */
    public final AnimatorSet a = new AnimatorSet();
}
