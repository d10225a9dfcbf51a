// Stand-in for the Umeng update SDK's update-dialog button callback (never called: no dialog is shown).
package com.umeng.update;

public interface UmengDialogButtonListener {
    void onClick(int status);
}
