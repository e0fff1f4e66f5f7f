// Stand-in for Android-PickerView's OptionsPickerView (not served by any registry): one wheel of options, or two linked
// wheels, in a dialog that reports the chosen indices.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.view.WheelView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private final WheelView wheel1;
    private final WheelView wheel2;
    private List<List<T>> options2Items;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        super(builder.context, builder.cancelText, builder.submitText, builder.titleText);
        listener = builder.optionsSelectListener;
        wheel1 = new WheelView(context);
        wheel2 = new WheelView(context);
        addWheel(wheel1, null);
        addWheel(wheel2, null);
        wheel2.setVisibility(View.GONE);
        wheel1.setOnItemSelectedListener(this::showSecondLevel);
    }

    public void setPicker(List<T> optionsItems) {
        setPicker(optionsItems, null);
    }

    /** options2Items.get(i) are the second-wheel rows offered when row i of the first wheel is chosen. */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        this.options2Items = options2Items;
        wheel1.setAdapter(new ArrayWheelAdapter<>(options1Items));
        wheel1.setCurrentItem(0);
        wheel2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        showSecondLevel(0);
    }

    private void showSecondLevel(int index) {
        if (options2Items != null) {
            wheel2.setAdapter(new ArrayWheelAdapter<>(index < options2Items.size() ? options2Items.get(index) : null));
            wheel2.setCurrentItem(0);
        }
    }

    @Override
    protected void onSubmit(View submit) {
        if (listener != null) {
            listener.onOptionsSelect(wheel1.getCurrentItem(), options2Items == null ? 0 : wheel2.getCurrentItem(), 0, submit);
        }
    }
}
