/*
 * Stores a coach's identity and contact details as a Realm-persisted object whose EmployeeID must
 * be unique.
 */
package com.pelvono.base.bean;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class PTModel extends RealmObject {
    @PrimaryKey
    public String EmployeeID;//教练ID
    public String EmployeeName;//教练姓名
    public String EmployeeCardNo;
    public String EmployeeMobile;//教练手机号
}
