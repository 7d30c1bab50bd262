/*
 * Lite crop screen: it uses the same log tag as CropFragment but selects editor mode 3 and adds no
 * behaviour of its own.
 */
package m.d.crop;

public class CropFragmentLite extends BaseFragment {
    public CropFragmentLite() {
        super("CropFragment");
        setEditorMode(3);
    }
}
