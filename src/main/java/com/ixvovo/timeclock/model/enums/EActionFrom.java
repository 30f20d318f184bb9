package com.ixvovo.timeclock.model.enums;

/**
 * What made a page the current one; its name is handed to the page's gotFocus.
 */
public enum EActionFrom {
    SLIDEBACK,
    NEW_PAGE,
    API,
    BACK
}
