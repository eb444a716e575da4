/*
 * Stand-in for a shrunk, unserved dialog library class: one entry of an action sheet
 * (c.b.b.d.a_2), shown by its text. Own code, written from its caller
 * com.sellalia.utils.DialogBuilderWrapper.
 */
package c.b.b.a;

public class a_2 {

    /** The text the sheet shows for this entry. */
    public String a;

    public a_2(String a) {
        this.a = a;
    }
}
