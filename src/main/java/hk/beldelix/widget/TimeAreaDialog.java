/*
 * Shows a bottom-anchored dialog with four wheels for choosing a start and end time of day. The
 * caller may set the initial times as strings and register a listener before showing it. On first
 * show, onCreate positions the window and initViews loads the wheels from the two calendars,
 * falling back to the current time for any that were not set. Confirm writes the wheel values back
 * into the calendars and rejects a start later than the end. Otherwise it passes both times,
 * formatted by MiscUtils, to the listener.
 */
package hk.beldelix.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import hk.calberio.kdg.R;
import hk.beldelix.ToastUtils;
import hk.beldelix.MiscUtils;

import java.util.Calendar;
import java.util.Date;

import com.bigkoo.pickerview.adapter.NumericWheelAdapter;

public class TimeAreaDialog extends Dialog {
    // 上下文
    private Context context;
    // 对话框窗口
    private Window window;
    // 显示的视图
    private View contentView;

    WheelView startHourWheel;
    WheelView startMinuteWheel;
    WheelView endHourWheel;
    WheelView endMinuteWheel;

    /**
     * Hour 0-23 and minute 0-59 values, copied from the calendars before the wheels are set and
     * from the wheels on confirm.
     */
    private int startHour, startMinute; // 开始时间
    private int endHour, endMinute; // 结束时间

    private TimeSelectedListener listener;

    /**
     * Only hour and minute are overwritten on confirm. The date, seconds and milliseconds from
     * setStartTime/setEndTime, or from creation time, remain and take part in the comparison.
     */
    private Calendar startCalendar; // 开始时间日历
    private Calendar endCalendar;

    /**
     * Only the layout is inflated here. Its views are wired in onCreate, so setStartTime,
     * setEndTime and setListener can be called before show.
     */
    public TimeAreaDialog(Context ctx) {
        super(ctx, R.style.BottomDialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        context = ctx;

        // 加载布局
        contentView = View.inflate(context, R.layout.layout_time_area_dialog, null);
    }

    private void initViews() {
        // 绑定点击事件
        contentView.findViewById(R.id.left_tv).setOnClickListener(this::onCancelClick);
        contentView.findViewById(R.id.right_tv).setOnClickListener(this::onConfirmClick);

        // 初始化滚轮
        startHourWheel = contentView.findViewById(R.id.startHourWheel);
        startMinuteWheel = contentView.findViewById(R.id.startMinuteWheel);
        endHourWheel = contentView.findViewById(R.id.endHourWheel);
        endMinuteWheel = contentView.findViewById(R.id.endMinuteWheel);

        // 设置循环滚动
        startHourWheel.setCyclic(true);
        startMinuteWheel.setCyclic(true);
        endHourWheel.setCyclic(true);
        endMinuteWheel.setCyclic(true);

        // Must run before the setCurrentItem calls, because it fills the hour and minute fields
        // they read and creates any calendar still null.
        syncTimeFromCalendars();

        // 设置小时选项 (0-23)
        startHourWheel.setAdapter(new NumericWheelAdapter(0, 23));
        // Each adapter starts at 0, so a wheel index equals the hour or minute it shows. That is
        // why the stored values serve as indices here and getCurrentItem serves as a value in
        // onConfirmClick.
        startHourWheel.setCurrentItem(startHour);

        // 设置分钟选项 (0-59)
        startMinuteWheel.setAdapter(new NumericWheelAdapter(0, 59));
        startMinuteWheel.setCurrentItem(startMinute);

        // 1. 设置结束小时选项（0-23）
        NumericWheelAdapter endHourAdapter = new NumericWheelAdapter(0, 23);
        endHourWheel.setAdapter(endHourAdapter);
        endHourWheel.setCurrentItem(endHour);

        // 2. 设置分钟选项（0-59）
        NumericWheelAdapter endMinuteAdapter = new NumericWheelAdapter(0, 59);
        endMinuteWheel.setAdapter(endMinuteAdapter);
        endMinuteWheel.setCurrentItem(endMinute);

        // 3. 添加开始小时变化监听器
        startHourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // 开始小时变化时不做处理
            }
        });
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onConfirmClick(View view) {
        // 开始时间
        startHour = startHourWheel.getCurrentItem();
        startMinute = startMinuteWheel.getCurrentItem();
        // 结束时间
        endHour = endHourWheel.getCurrentItem();
        endMinute = endMinuteWheel.getCurrentItem();

        // 设置开始时间
        startCalendar.set(Calendar.HOUR_OF_DAY, startHour);
        startCalendar.set(Calendar.MINUTE, startMinute);
        Date startDate = startCalendar.getTime();

        endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
        endCalendar.set(Calendar.MINUTE, endMinute);
        Date endDate = endCalendar.getTime();

        // 判断时间范围否符合需求
        if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
            ToastUtils.showToastMessage(context.getString(R.string.meeting_end_than_start_tip));
            return;
        }

        // 回调通知监听
        if (listener != null) {
            listener.onTimeSelected(MiscUtils.formatTime(startDate), MiscUtils.formatTime(endDate));
            dismiss();
        }
    }

    /**
     * Keeps calendars already set by setStartTime/setEndTime, and otherwise uses the current
     * moment for them.
     */
    private void syncTimeFromCalendars() {
        // 同步开始时间
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
        }
        startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
        startMinute = startCalendar.get(Calendar.MINUTE);

        // 同步结束时间
        if (endCalendar == null) {
            endCalendar = Calendar.getInstance();
        }
        endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
        endMinute = endCalendar.get(Calendar.MINUTE);
    }

    /**
     * Replaces the end calendar. The wheels read it only when initViews runs from onCreate, though
     * confirm always writes into whichever calendar is current.
     */
    public void setEndTime(String time) {
        // 将String转换为Date对象
        Date curDate = MiscUtils.parseTime(time);
        // 创建Calendar并设置时间
        endCalendar = Calendar.getInstance();
        endCalendar.setTime(curDate);
    }

    /*
    * 设置回调监听
    * */
    public void setListener(TimeSelectedListener listener) {
        this.listener = listener;
    }

    public void setStartTime(String time) {
        // 将String转换为Date对象
        Date curDate = MiscUtils.parseTime(time);
        // 创建Calendar并设置时间
        startCalendar = Calendar.getInstance();
        startCalendar.setTime(curDate);
    }

    /*
    * 设置窗口背景、动画、位置和宽度
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view fills the window. The window settings below then anchor it to the
        // bottom at full width.
        setContentView(contentView, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        ));

        window = getWindow();
        // A transparent window background leaves only the layout's own drawing visible.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams params = window.getAttributes();
        window.setWindowAnimations(R.style.AnimBottom);
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        // Runs on first show, after any setters called earlier, so the wheels start at those
        // times.
        initViews(); // 初始化视图
    }

    /*
    * 定义单击回调监听
    * */
    public interface TimeSelectedListener {
        /**
         * Receives both times as formatted by MiscUtils.formatTime.
         */
        void onTimeSelected(String startTime, String endTime);
    }
}
