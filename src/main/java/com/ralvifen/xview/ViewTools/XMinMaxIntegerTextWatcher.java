/*
 * Keeps a whole number typed into an editable field within fixed bounds: each edit is parsed as an
 * int, and an out-of-range value is replaced by the bound.
 */
package com.ralvifen.xview.ViewTools;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

/**
 * description 最小最大整数型数字输入限制
 */
public class XMinMaxIntegerTextWatcher implements TextWatcher
{
    //最小
    private int m_iMin = 0;
    //最大
    private int m_iMax = 0;
    //最小
    private String m_strMin = null;
    //最大
    private String m_strMax = null;

    /**
     * description 构造函数
     */
    public XMinMaxIntegerTextWatcher( int iMin, int iMax)
    {
        m_iMin = iMin;
        m_iMax = iMax;
        m_strMin = Integer.toString(iMin);
        m_strMax = Integer.toString(iMax);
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
        // Empty text counts as 0, so with a minimum of 1 a cleared field is refilled with "1".
        if (TextUtils.isEmpty(strNum)) {
            strNum = "0";
        }
        int iNum;
        try {
            // Digits beyond the int range also fail to parse and stay as typed.
            iNum = Integer.parseInt(strNum);
        } catch (NumberFormatException e) {
            // A lone "-" is a number still being typed, so it is left as it is.
            return;
        }
        // With bounds 1 and 100, typing "150" becomes "100"; the replace runs this method again,
        // which then finds the value in range.
        if (iNum < m_iMin) {
            s.replace(0, s.length(), m_strMin, 0, m_strMin.length());
        } else if (iNum > m_iMax) {
            s.replace(0, s.length(), m_strMax, 0, m_strMax.length());
        }
    }
}
