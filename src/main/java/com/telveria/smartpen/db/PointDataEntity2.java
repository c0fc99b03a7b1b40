package com.telveria.smartpen.db;

/**
 * 按笔画转发的实时笔迹点，字段同 module.db.PointDataEntity
 */
public class PointDataEntity2 extends com.telveria.module.db.PointDataEntity {
}
