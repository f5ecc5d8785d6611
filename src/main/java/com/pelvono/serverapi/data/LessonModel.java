/*
 * Plain data holder for one lesson reservation, with its times, status, coach and member details
 * all kept as strings and never parsed here, so callers must convert times or counts themselves.
 */
package com.pelvono.serverapi.data;

public class LessonModel {
    public String ReservationTime;
    public String LessonStartTime;
    public String LessonEndTime;
    public String PTReservationID;
    public String LessonName;
    // 预约状态
    public String ReservationStatus;
    // 教练名称
    public String ReservationEmployeeName;
    // 私教表名称
    public String EmployeeName;

    public String StillNumber;

    public String ReservationNumber;

    public String MemberID;
    public String MemberName;
    public String MemberCardNo;
    public String MemberMobile;
}
