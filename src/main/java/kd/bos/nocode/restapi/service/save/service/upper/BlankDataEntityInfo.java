/*
 * Pairs a data entity with the time this holder was created; the time is stamped once when the
 * object is built and never changed afterwards.
 */
package kd.bos.nocode.restapi.service.save.service.upper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class BlankDataEntityInfo {
	private Date cacheTime = new Date();
	private DynamicObject dataEntity;
	
	public Date getCacheTime() {
		return cacheTime;
	}
	
	public DynamicObject getDataEntity() {
		return dataEntity;
	}
	
	public BlankDataEntityInfo(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}
}
