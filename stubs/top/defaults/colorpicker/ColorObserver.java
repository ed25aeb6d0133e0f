// Stand-in for duanhong169 ColorPicker's ColorObserver: told each colour the view takes.
package top.defaults.colorpicker;

public interface ColorObserver {
    void onColor(int color, boolean fromUser, boolean shouldPropagate);
}
