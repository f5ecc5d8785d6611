package com.lordefen.doorface.model;

/**
 * SyncByCardNo reply.
 */
public class SyncOneModel extends BaseModel {
}
