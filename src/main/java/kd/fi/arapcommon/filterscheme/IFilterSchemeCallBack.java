/*
 * Form hooks that FilterSchemeService calls. onSave returns the stored scheme string, and the
 * default-flag hooks do nothing unless overridden.
 */
package kd.fi.arapcommon.filterscheme;

/**
 * 方案相关按钮回调抽象
 */

public interface IFilterSchemeCallBack {

    void onAdd();

    String onSave();

    void onDelete();

    default void onSetDefault(){

    };

    default void onCancelDefault(){

    };

}
