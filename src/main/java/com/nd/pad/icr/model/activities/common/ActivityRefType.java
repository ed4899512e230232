package com.nd.pad.icr.model.activities.common;

/**
 * 依赖关系
 * CREATE 父节点创建并持有子节点
 * DEPENDENCY 子节点依赖另一个节点
 */
public enum ActivityRefType {
	/**
	 * Ordinals follow declaration order, CREATE=0 and DEPENDENCY=1. Reordering the constants
	 * changes them.
	 */
	CREATE, DEPENDENCY
}
