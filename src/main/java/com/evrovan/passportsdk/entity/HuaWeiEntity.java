/*
 * Adds no members; it is a BaseExtraEntity subtype that UserEntity.setExtraEntity accepts.
 */
package com.evrovan.passportsdk.entity;

public class HuaWeiEntity extends BaseExtraEntity {
}
