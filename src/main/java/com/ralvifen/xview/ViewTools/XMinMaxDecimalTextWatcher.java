/*
 * Keeps a decimal typed into an editable field within fixed bounds: each edit is parsed, and a
 * value outside the range is replaced by the bound's one-decimal text.
 */
package com.ralvifen.xview.ViewTools;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.math.BigDecimal;

/**
 * description 最小最大浮点型数字输入限制
 */
public class XMinMaxDecimalTextWatcher implements TextWatcher
{
    //最小
    private double m_dMin = 0.00;
    //最大
    private double m_dMax = 0.00;
    //最小
    private String m_strMin = null;
    //最大
    private String m_strMax = null;

    /**
     * description 构造函数
     */
    public XMinMaxDecimalTextWatcher( double dMin, double dMax)
    {
        m_dMin = dMin;
        m_dMax = dMax;

        // setScale(1) without a rounding mode needs each bound to have at most one decimal place:
        // 5 gives "5.0", while 0.25 throws ArithmeticException.
        m_strMin = Double.toString(BigDecimal.valueOf(dMin).setScale(1).doubleValue());
        m_strMax = Double.toString(BigDecimal.valueOf(dMax).setScale(1).doubleValue());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String strNum = s.toString();
        // Empty text counts as 0.0, so a positive minimum refills a cleared field.
        if (TextUtils.isEmpty(strNum)) {
            strNum = "0.0";
        }
        double dNum;
        try {
            dNum = Double.parseDouble(strNum);
        } catch (NumberFormatException e) {
            // A lone "." or "-" is a number still being typed, so it is left as it is.
            return;
        }
        // With bounds 1 and 10, typing "12" becomes "10.0"; the replace runs this method again,
        // which then finds the value in range and stops.
        if (Double.compare(dNum,m_dMin) < 0) {
            s.replace(0, s.length(), m_strMin, 0, m_strMin.length());
        } else if ( Double.compare(dNum,m_dMax) > 0) {
            s.replace(0, s.length(), m_strMax, 0, m_strMax.length());
        }
    }
}
