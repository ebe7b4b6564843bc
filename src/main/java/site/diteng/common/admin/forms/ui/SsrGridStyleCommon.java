package site.diteng.common.admin.forms.ui;

import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;

// The program's own list blocks (same as the phone card blocks).
public class SsrGridStyleCommon extends SsrChunkStyleCommon {

}
