/*
 * Builds a preview of a tax file sub-form from data cached on the nearest itc_taxbase ancestor
 * view rather than from a saved record. preOpenForm refuses to open the form without a parent
 * page. createNewData walks up the parent chain and reads the relateFileKeyInfo map from that
 * view's page cache. It then fills every top-level property of the form's entity from that map,
 * loading base-data references by id. beforeBindData sets the employee portrait image and falls
 * back to a default picture.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.base.Strings;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Image;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitbp.formplugin.web.SITBaseFormPlugin;

/**
 * @Description 专项表单页面预览插件
 */
public final class ItcTaxFilePreviewPlugin extends SITBaseFormPlugin {


    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        final FormShowParameter showParameter = (FormShowParameter) args.getSource();
        String parentPageId = showParameter.getParentPageId();
        if (Strings.isNullOrEmpty(parentPageId)) {
            // Cancelling here stops the form from opening standalone; createNewData needs a parent
            // chain to find its data.
            args.setCancel(true);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        // 获取父视图以及缓存信息，包括关联信息
        IFormView taxBaseView = getTaxBaseView(getView());
        // 如果获取不到父级，直接退出
        if (taxBaseView == null) {
            // Returning without calling setDataEntity leaves the platform's default new data in
            // place.
            return;
        }

        HRPageCache pageCache = new HRPageCache(taxBaseView);
        // 取出关联信息
        HashMap<String, Object> keyInfo = (HashMap<String, Object>) pageCache.get("relateFileKeyInfo", HashMap.class);

        // 遍历给主实体属性赋值
        MainEntityType dataType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection properties = dataType.getProperties();
        // The whole object is built from the entity type and handed over at once through
        // setDataEntity, rather than being set field by field on the model.
        Object data = dataType.createInstance();
        for (IDataEntityProperty property : properties) {
            if (property instanceof BasedataProp) {
                Long id;
                // taxfile 属性直接取关联信息中的 id
                if ("taxfile".equals(property.getName())){
                    // The taxfile property takes keyInfo's own id, which is the id of the cached
                    // record itself.
                    id = (Long) BaseDataConverter.convert(keyInfo.get("id"), Long.class);
                } else {
                    // Other base-data ids are looked up first under name.id, then under the plain
                    // name. For example, a keyInfo entry employee = {id: 5} yields 5 through the
                    // nested-map branch.
                    Object idStr = keyInfo.get(property.getName() + ".id");
                    if (idStr == null) {
                        idStr = keyInfo.get(property.getName());
                        // 如果是配置 在父数据结构中 key-value结构中 value是 key、value的形式，需要进行二层获取
                        if (idStr instanceof Map) {
                            idStr = ((Map<?, ?>) idStr).get("id");
                        }
                    }
                    id = (Long) BaseDataConverter.convert(idStr, Long.class);
                }
                // A missing or zero id leaves the property unset.
                if (id == null || id == 0) {
                    continue;
                }
                BasedataProp basedataProp = (BasedataProp) property;
                IDataEntityType complexType = basedataProp.getComplexType();
                // The referenced record is loaded through the entity named by the property's
                // complex type. An id that finds no record also leaves the property unset.
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(complexType.getName());
                DynamicObject object = serviceHelper.loadSingle(id);
                if (object == null) {
                    continue;
                }
                // 创建对象并将查询出来的实体属性值赋值给他
                Object instance = complexType.createInstance();
                // Each sub-property is copied from the loaded record into a fresh instance of the
                // complex type, and that instance is then assigned to the property.
                DataEntityPropertyCollection subProps = complexType.getProperties();
                for (IDataEntityProperty subProp : subProps) {
                    subProp.setValue(instance, subProp.getValue(object));
                }
                property.setValue(data, instance);

            } else {
                // 属性名称以 _id 结尾，不需要赋值
                if (property.getName().endsWith("_id")) {
                    // Simple properties named with an _id suffix are skipped. All others take
                    // keyInfo's value of the same name, converted by BaseDataConverter to the
                    // property's type.
                    continue;
                }

                property.setValue(data, BaseDataConverter.convert(
                        keyInfo.get(property.getName()),
                        property.getPropertyType())
                );
            }

        }
        args.setDataEntity(data);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // 加载头像
        Image personHeadSculpture = getControl("employeeheadsculpture");
        // Nothing happens when the form has no employeeheadsculpture control.
        if (personHeadSculpture != null) {
            String portraitUrl = getModel().getDataEntity().getString("employee.headsculpture");
            if (!HRStringUtils.isEmpty(portraitUrl)) {
                // The stored relative portrait path is turned into a full URL before it is set on
                // the image.
                personHeadSculpture.setUrl(HRImageUrlUtil.getImageFullUrl(portraitUrl));
            } else {
                personHeadSculpture.setUrl(HRImageUrlUtil.getImageFullUrl("/images/pc/emotion/default_person_82_82.png"));
            }
        }
    }

    /**
     * The search starts with the view itself and returns the first view in the parent chain whose
     * form id is itc_taxbase. It returns null once the top of the chain is passed.
     */
    private IFormView getTaxBaseView(IFormView view) {
        IFormView parent = view;
        // 逐级向上查找个税基础页面
        while (true) {
            if (parent == null) {
                break;
            }
            if ("itc_taxbase".equals(parent.getFormShowParameter().getFormId())) {
                return parent;
            }
            parent = parent.getParentView();
        }
        return null;
    }
}
