/*
 * A small stand-in for com.github.jjobes.slidedatetimepicker, written for this build because no
 * registry serves the original. It shows a plain dialog with a DatePicker, a TimePicker and OK and
 * Cancel buttons instead of the original's sliding tabs.
 */
package com.github.jjobes.slidedatetimepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks a date and a time in one dialog. Build it with SlideDateTimePicker.Builder, then show().
 */
public class SlideDateTimePicker
{
    public static final String TAG = "slideDateTimePicker";

    private FragmentManager m_fragmentManager = null;
    private SlideDateTimeListener m_listener = null;
    private Date m_dateInitial = null;
    private Date m_dateMin = null;
    private boolean m_bIs24HourTime = false;
    private int m_iTheme = 0;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        m_fragmentManager = fragmentManager;
    }

    /**
     * Shows the dialog. A listener must have been set.
     */
    public void show() {
        if (m_listener == null) {
            throw new NullPointerException("SlideDateTimePicker needs a listener");
        }

        DateTimeDialogFragment fragment = new DateTimeDialogFragment();
        fragment.m_listener = m_listener;
        fragment.m_dateInitial = m_dateInitial != null ? m_dateInitial : new Date();
        fragment.m_dateMin = m_dateMin;
        fragment.m_bIs24HourTime = m_bIs24HourTime;
        fragment.m_iTheme = m_iTheme;
        fragment.show(m_fragmentManager, TAG);
    }

    /**
     * Sets up a SlideDateTimePicker.
     */
    public static class Builder
    {
        private SlideDateTimePicker m_picker = null;

        public Builder(FragmentManager fragmentManager) {
            m_picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            m_picker.m_listener = listener;
            return this;
        }

        /**
         * The date and time shown first; now if not set.
         */
        public Builder setInitialDate(Date date) {
            m_picker.m_dateInitial = date;
            return this;
        }

        /**
         * The earliest day the DatePicker offers.
         */
        public Builder setMinDate(Date date) {
            m_picker.m_dateMin = date;
            return this;
        }

        public Builder setIs24HourTime(boolean bIs24HourTime) {
            m_picker.m_bIs24HourTime = bIs24HourTime;
            return this;
        }

        /**
         * A theme resource (e.g. android.R.style.Theme_Holo_Light) for the pickers and buttons.
         */
        public Builder setTheme(int iTheme) {
            m_picker.m_iTheme = iTheme;
            return this;
        }

        public SlideDateTimePicker build() {
            return m_picker;
        }
    }

    /**
     * The dialog: a DatePicker and a TimePicker above Cancel and OK. Its settings are set in fields
     * before show; a fragment re-created by the system has none and shows now with no listener.
     */
    public static class DateTimeDialogFragment extends DialogFragment
    {
        private SlideDateTimeListener m_listener = null;
        private Date m_dateInitial = null;
        private Date m_dateMin = null;
        private boolean m_bIs24HourTime = false;
        private int m_iTheme = 0;

        private DatePicker m_pickerDate = null;
        private TimePicker m_pickerTime = null;

        public DateTimeDialogFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            Context ctx = getActivity();
            if (m_iTheme != 0) {
                ctx = new ContextThemeWrapper(ctx, m_iTheme);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(m_dateInitial != null ? m_dateInitial : new Date());

            m_pickerDate = new DatePicker(ctx);
            m_pickerDate.setCalendarViewShown(false);
            // Min and max are set before the day so that the day is kept within them.
            if (m_dateMin != null) {
                m_pickerDate.setMinDate(m_dateMin.getTime());
            }
            m_pickerDate.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), null);

            m_pickerTime = new TimePicker(ctx);
            m_pickerTime.setIs24HourView(m_bIs24HourTime);
            m_pickerTime.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            m_pickerTime.setMinute(calendar.get(Calendar.MINUTE));

            LinearLayout layoutPickers = new LinearLayout(ctx);
            layoutPickers.setOrientation(LinearLayout.VERTICAL);
            layoutPickers.addView(m_pickerDate, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutPickers.addView(m_pickerTime, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // The pickers scroll if the screen is too short for both.
            ScrollView scrollPickers = new ScrollView(ctx);
            scrollPickers.addView(layoutPickers);

            Button btnCancel = new Button(ctx);
            btnCancel.setText(android.R.string.cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (m_listener != null) {
                        m_listener.onDateTimeCancel();
                    }
                }
            });

            Button btnOk = new Button(ctx);
            btnOk.setText(android.R.string.ok);
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Date date = getChosenDate();
                    dismiss();
                    if (m_listener != null) {
                        m_listener.onDateTimeSet(date);
                    }
                }
            });

            LinearLayout layoutButtons = new LinearLayout(ctx);
            layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
            layoutButtons.addView(btnCancel, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layoutButtons.addView(btnOk, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            LinearLayout layoutRoot = new LinearLayout(ctx);
            layoutRoot.setOrientation(LinearLayout.VERTICAL);
            layoutRoot.addView(scrollPickers, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            layoutRoot.addView(layoutButtons, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return layoutRoot;
        }

        /**
         * Back or a touch outside the dialog counts as Cancel.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (m_listener != null) {
                m_listener.onDateTimeCancel();
            }
        }

        private Date getChosenDate()
        {
            // Clearing focus commits a value still being typed into a spinner.
            m_pickerDate.clearFocus();
            m_pickerTime.clearFocus();

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(m_pickerDate.getYear(), m_pickerDate.getMonth(),
                    m_pickerDate.getDayOfMonth(), m_pickerTime.getHour(), m_pickerTime.getMinute(), 0);
            return calendar.getTime();
        }
    }
}
