/*
 * Lists bank cards and fills the bank-province column from a lookup built while each page of list
 * data loads. beforeCreateListDataProvider swaps in an inner provider. Its getData collects the
 * card ids of the fetched rows, queries hsbs_perbankcard for their deposit-bank province text and
 * stores the result in depositMap. packageData then reads depositMap while formatting each cell of
 * the provincename column, so it relies on getData having already run for the current page. The
 * map is replaced on every page load.
 */
package kd.sit.itc.formplugin.web.tax;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Desc 银行卡（列表）-插件
 */
public final class  BankCardList extends HRDataBaseList {

    private static final String HSBS_PERBANKCARD = "hsbs_perbankcard";
    public static final String BILL_LIST_AP = "billlistap";

    private static final String BANK_PROVINCE_NANE = "provincename";
    /**
     * Maps a card id to the queried card record that holds bankdeposit.provincetxt. It stays null
     * until the first non-empty page is loaded, which is why packageData checks it before use.
     */
    private Map<Long, DynamicObject> depositMap;


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // 使用自定义数据提供者，加载时缓存开户行省份信息
        args.setListDataProvider(new BankCardList.DataProviderImpl());
    }

    /**
     * A non-static inner class, so getData can write depositMap on the enclosing plugin instance.
     */
    private class DataProviderImpl extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            // An empty page returns at once, so depositMap keeps whatever the previous page left
            // in it, or stays null.
            if (CollectionUtils.isEmpty(data)) {
                return data;
            }
            List<ListField> listFields = getListFields();
            Set<String> keySet = Sets.newLinkedHashSetWithExpectedSize(listFields.size());
            listFields.forEach(listField -> {
                String listFieldKey = listField.getListFieldKey();
                keySet.add(listFieldKey);
            });
            // 收集各行的银行卡id
            List<Long> perBankCardIds = data.stream()
                    .filter(row -> row.getDataEntityType().getProperties().containsKey("perbankcard.id")
                            || row.getDataEntityType().getProperties().containsKey("perbankcard_id"))
                    .map(row -> row.getLong("perbankcard.id")).collect(Collectors.toList());

            // 通过id查询数据
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HSBS_PERBANKCARD);
            // Only id and the province text are selected, restricted to the card ids collected
            // from this page's rows.
            DynamicObject[] perBankCards = serviceHelper.query("id,bankdeposit.provincetxt",
                    new QFilter[]{new QFilter("id", "in", perBankCardIds)});
            // 转换成Map
            depositMap = Arrays.stream(perBankCards).collect(
                    Collectors.toMap(entity -> entity.getLong("id"), entity -> entity, (existing, replacement) -> existing)
            );

            // The page rows are returned unchanged; the only effect is the rebuilt depositMap, in
            // which a duplicate id keeps the first record returned.
            return data;
        }
    }

    /**
     * Runs for each cell. Only the provincename column is touched, and every other column keeps
     * its default formatting.
     */
    public void packageData(PackageDataEvent event) {
        // 获取当前行数据
        DynamicObject rowData = event.getRowData();
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        if (depositMap != null && BANK_PROVINCE_NANE.equals(columnDesc.getFieldKey())) {
            // 处理开户行省份列
            Long perbankcardid = rowData.getLong("perbankcard.id");
            // A card id missing from the map leaves the cell at its default value. A card that is
            // found but has no province text shows an empty string instead.
            if (perbankcardid != null && depositMap.get(perbankcardid) != null) {
                Object name = depositMap.get(perbankcardid).get("bankdeposit.provincetxt");
                event.setFormatValue(name == null ? "" : name);
            }
        }
    }
}
