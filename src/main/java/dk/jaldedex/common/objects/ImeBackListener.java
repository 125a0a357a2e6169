/*
 * Callback that BLEditText calls with itself when the back key is released.
 */
package dk.jaldedex.common.objects;

public interface ImeBackListener {

    public void onImeBack(BLEditText ctrl);

}
