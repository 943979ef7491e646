/*
 * Drives a step-by-step tab guide for one tax task, identified by the taxTaskId custom parameter.
 * Before rendering, step tab pages that TaxTaskTypeHelper lists as hidden for that task are
 * removed from the form metadata. Before binding, the task is loaded and a mutex on it is
 * requested, and the outcome is kept in the page cache under hasLock. Each tab selection hands the
 * view, the task and that flag to the StepSwitcher matching the tab key. Page release frees the
 * mutex only when this page acquired it, and closing refreshes the view that opened the guide.
 */
package kd.sit.itc.formplugin.web.taskguide;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.sit.itc.business.taxtaskguide.TaxTaskGuideViewHelper;
import kd.sit.itc.business.taxtaskguide.TaxTaskTypeHelper;
import kd.sit.sitbp.business.api.StepSwitcher;
import kd.sit.sitbp.business.servicehelper.FormMetadataServiceHelper;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.TaxTaskStatusEnum;
import kd.sit.sitbp.common.model.MutexLockInfo;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * description: 汇算缴纳税引导插件
 */
public final class TaxTaskGuidePlugin extends SITBaseFormPlugin implements TabSelectListener {

    /**
     * Operation key used both to acquire and to release the itc_taxtask mutex, and to tell whether
     * a competing holder is another guide page.
     */
    public static final String MUTEX_LOCK_OP_KEY = "calculateguide";
    /**
     * Callback id of the confirm shown when a different operation holds the lock; confirmCallBack
     * closes the view only for this id.
     */
    public static final String CLOSE_CURRENT_MAIN_TAB = "closeCurrentMainTab";

    public static final String TAX_FILE_FLEX_AP = "taxfileflexap";

    //1. 页面先加载
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        Long taxTaskId = (Long) showParameter.getCustomParam("taxTaskId");
        // When no page is hidden the method returns here, so the form keeps its designed tabs
        // untouched.
        Set<String> hidePages = TaxTaskTypeHelper.getHidePages(taxTaskId);
        if (CollectionUtils.isEmpty(hidePages)) {
            return;
        }
        String formId = showParameter.getFormId();
        // The tab container is located through the path btnflexpanelap then stepstabap, and every
        // child page whose key is in hidePages is dropped from its item list.
        TabAp stepsAp = FormMetadataServiceHelper.findApByPath(formId, MetaCategory.Form, "btnflexpanelap", "stepstabap");
        List<ControlAp<?>> items = stepsAp.getItems();
        items.removeIf(ele -> hidePages.contains(ele.getKey()));
        // The trimmed container is rebuilt as a control map and added to the custom control metas,
        // so this view is given the reduced set of step tabs.
        Map<String, Object> control = stepsAp.createControl();
        e.getItems().add(control);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Tab selection is routed to tabSelected, which is where each step's content is switched
        // in.
        Tab tabSteps = this.getControl("stepstabap");
        tabSteps.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 获取参数必须要有TaxTask
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        // Without a task there is nothing to lock or guide, so binding stops after the error and
        // hasLock is never stored.
        if (!taxTaskRes.isSuccess()) {
            this.getView().showErrorNotification(taxTaskRes.getMessage());
            return;
        }

        // 获取任务并加锁
        TaxTaskEntity taxTask = taxTaskRes.getData();
        // The lock key is the task id under itc_taxtask; a failed request carries the current
        // holder's info in getData.
        BaseResult<MutexLockInfo> lockRes =
                MutexServiceHelper.require("itc_taxtask", String.valueOf(taxTask.getId()),
                        MUTEX_LOCK_OP_KEY);
        if (!lockRes.isSuccess()) {
            // If the holder used the same op key, the task is already open in another guide and
            // this page only shows a tip; any other holder gets an OK confirm whose callback
            // closes this page.
            if (MUTEX_LOCK_OP_KEY.equals(lockRes.getData().getOpKey())) {
                this.getView().showTipNotification(lockRes.getMessage());
            } else {
                this.getView().showConfirm(lockRes.getMessage(), MessageBoxOptions.OK,
                        new ConfirmCallBackListener(CLOSE_CURRENT_MAIN_TAB, this));
            }
            // The task id is recorded under lock_status only when locking failed.
            this.getPageCache().put("lock_status", String.valueOf(taxTask.getId()));
        }
        HRPageCache pageCache = new HRPageCache(this.getView());
        // hasLock is stored for both outcomes: tabSelected passes it to the step switcher, and
        // pageRelease reads it.
        pageCache.put("hasLock", lockRes.isSuccess());

        String tabName = "stepstabap";
        Tab tabSteps = this.getControl(tabName);
        String tabKey;
        // A task whose status matches SAD_PREPARED opens directly on step40tabpageap; any other
        // task opens on the first tab that survived the hiding in loadCustomControlMetas.
        if (TaxTaskStatusEnum.SAD_PREPARED.match(taxTask.getTaskStatus())) {
            tabKey = "step40tabpageap";
        } else {
            tabKey = tabSteps.getItems().get(0).getKey();
        }
        tabSteps.activeTab(tabKey);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Clears GlobalParam before each switch, the same call destory makes.
        GlobalParam.remove();
        String tabKey = tabSelectEvent.getTabKey();
        // 例如根据 step40tabpageap 判断 40
        String stepCode = tabKey.substring(0, 6);
        StepSwitcher switcher = StepSwitcher.getInstanceBy(stepCode);
        TaxTaskEntity taxTaskEntity =  TaxTaskGuideViewHelper.getTaxTask(this.getView()).getData();
        HRPageCache pageCache = new HRPageCache(this.getView());
        // May be null when binding stopped before hasLock was stored; it is passed to the switcher
        // unchanged.
        Boolean hasLock =  pageCache.get("hasLock", Boolean.class);
        switcher.stepSwitch(this.getView(), taxTaskEntity, hasLock);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the lock-conflict confirm closes the view; other callback ids are ignored.
        if (CLOSE_CURRENT_MAIN_TAB.equals(messageBoxClosedEvent.getCallBackId())) {
            this.getView().close();
        }
    }

    //4.页面释放时解锁
    @Override
    public void pageRelease(EventObject eventObject) {
        BaseResult<TaxTaskEntity> taxTaskRes = TaxTaskGuideViewHelper.getTaxTask(this.getView());
        if (!taxTaskRes.isSuccess()) {
            this.getView().showErrorNotification(taxTaskRes.getMessage());
            return;
        }

        HRPageCache pageCache = new HRPageCache(this.getView());
        Boolean hasLock = pageCache.get("hasLock", Boolean.class);
        // The null check covers pages whose binding ended before hasLock was set. Only a page that
        // obtained the lock releases it, so a page that failed to lock never frees another
        // holder's lock.
        if (hasLock != null && hasLock) {
            MutexServiceHelper.release("itc_taxtask", String.valueOf(taxTaskRes.getData().getId()), MUTEX_LOCK_OP_KEY);
        }
    }

    @Override
    public void destory() {
        GlobalParam.remove();
    }

    /**
     *  用于在页面关闭前刷新工作台页面。
     * 功能:
     * 页面关闭前触发：
     * 当用户关闭当前任务引导页面时，此方法会被调用，用于执行关闭前的刷新操作。
     * 刷新工作台页面：
     * 在关闭前，通过调用 getParentView 方法获取工作台页面（父页面）的引用。
     * 发送刷新操作：
     * 如果父页面存在（即用户可能是从工作台页面打开当前页面），则通过调用父页面的 invokeOperation("refresh") 方法发送刷新命令。
     * 同时，使用 sendFormAction 方法通知父页面执行刷新操作。
     *
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        IFormView taxTaskListView = this.getView().getParentView();
        if (!ObjectUtils.isEmpty(taxTaskListView)) {
            taxTaskListView.invokeOperation("refresh");
            this.getView().sendFormAction(taxTaskListView);
        }
    }

}
