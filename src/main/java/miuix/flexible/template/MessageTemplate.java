/*
 * Chooses the normal message layout for level 1 and the large one for any other level, then sets a
 * start margin on the title area once mapping is done.
 */
package miuix.flexible.template;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import miuix.flexible.R;

public class MessageTemplate extends AbstractAreaMappingTemplate {
    @Override
    public int getTemplateResId() {
        int level=getLevel();
        switch (level){
            case 1:
                return R.layout.template_message_normal;
            default:
                return R.layout.template_message_large;
        }
    }

    @Override
    public void onFinishInflate(ViewGroup parent){
        super.onFinishInflate(parent);
    }

    @Override
    public void onFinishLayoutMapping(ViewGroup parent) {
        super.onFinishLayoutMapping(parent);

        View titleArea= parent.findViewById(R.id.area_title);
        ConstraintLayout.LayoutParams params=(ConstraintLayout.LayoutParams)
                titleArea.getLayoutParams();
        // The margin is 20 pixels, and area_title must sit directly in a ConstraintLayout or the
        // cast above fails.
        params.setMarginStart(20);
    }
}
