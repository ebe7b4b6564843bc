/*
 * Inserts or updates one contact entry in t_enterprise_address_book for the current corp. The
 * entry is identified by a source type and a source uid. Fluent setters collect the values, and
 * save() looks the entry up and then writes every collected value.
 */
package site.diteng.common.pdm.forms;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// Contact of a partner corp kept in the corp's address book (table t_enterprise_address_book), one per source record.
public class EnterpriseAddressBook {
    /**
     * Stored by ordinal, so cusInfo is 0 and supInfo is 1; reordering SourceType changes which
     * stored rows match.
     */
    private final SourceType type;
    /**
     * Stored as text through String.valueOf, so a number 12 and the string "12" find the same
     * entry, and null becomes "null".
     */
    private final Object uid;
    private String address, corpCode, corpName, contact, phone;

    public EnterpriseAddressBook(SourceType type, Object uid) {
        this.type = type;
        this.uid = uid;
    }

    public EnterpriseAddressBook setAddress(String address) {
        this.address = address;
        return this;
    }

    public EnterpriseAddressBook setCorpCode(String corpCode) {
        this.corpCode = corpCode;
        return this;
    }

    public EnterpriseAddressBook setCorpName(String corpName) {
        this.corpName = corpName;
        return this;
    }

    public EnterpriseAddressBook setContact(String contact) {
        this.contact = contact;
        return this;
    }

    public EnterpriseAddressBook setPhone(String phone) {
        this.phone = phone;
        return this;
    }

    /**
     * Upserts by corp, source type and source uid. A new record gets the three key columns, while
     * an existing one is edited in place.
     */
    public void save(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from t_enterprise_address_book");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("source_type_", type.ordinal())
                .eq("source_uid_", String.valueOf(uid)).build();
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("corp_no_", handle.getCorpNo());
            query.setValue("source_type_", type.ordinal());
            query.setValue("source_uid_", String.valueOf(uid));
        } else
            query.edit();
        // Every field is written even when never set, so an unset value replaces the stored one
        // with null.
        query.setValue("corp_code_", corpCode);
        query.setValue("corp_name_", corpName);
        query.setValue("address_", address);
        query.setValue("contact_", contact);
        query.setValue("phone_", phone);
        // Only update_user_ and update_time_ are stamped here, on inserts and edits alike.
        query.setValue("update_user_", handle.getUserCode());
        query.setValue("update_time_", new Datetime());
        query.post();
    }
}
