/*
 * Keeps the invoice number on mal_statement_data headers in step with invoices. Each method
 * collects the non-zero malstatdataid1 values from the invoices' entryentity1 rows, loads those
 * statements, and then either clears or writes purinvoiceno before saving them in one call. The
 * delete path clears every linked statement. The save path clears only the links that the old
 * invoices had and the new ones dropped. The add path writes each invoice's billno.
 */
package kd.scm.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ECCheckHelper {

	public static void writeBackTobeDeleteMalstatdataidByDelete(DynamicObject[] invoiceObjects) {
		//找到需要删除的
		Set<Long> deleteIdSet=new HashSet<Long>(64);
		for(DynamicObject dy:invoiceObjects) {
			DynamicObjectCollection entryentitydys= dy.getDynamicObjectCollection("entryentity1");
			for(DynamicObject entrydy:entryentitydys) {
				Long malstatdataid=entrydy.getLong("malstatdataid1");
				// A zero id counts as no statement link and is skipped.
				if(malstatdataid!=null && malstatdataid!=0l) {
					deleteIdSet.add(malstatdataid);
				}
			}
		}
		// With no linked statements there is nothing to load or save.
		if(deleteIdSet.size()==0) {
			return;
		}

		//找到对账单表头,清空发票号码
		QFilter filter = new QFilter("id", "in",deleteIdSet);
		DynamicObject[] bills=BusinessDataServiceHelper.load("mal_statement_data", "id,purinvoiceno", new QFilter[] {filter});
		for(DynamicObject bill:bills) {
			bill.set("purinvoiceno", null );						
		}
		SaveServiceHelper.save(bills);
	}

	/**
	 * Clears the invoice number only on statements that the old invoices linked and the new ones
	 * no longer do.
	 */
	public static void writeBackTobeDeleteMalstatdataidBySave(DynamicObject[] oldinvoiceObjects,DynamicObject[] invoiceObjects) {
		//本次增加的数据
		Set<Long> curIdSet=new HashSet<Long>(64);
		Set<Long> deleteIdSet=new HashSet<Long>(64);
		for(DynamicObject dy:invoiceObjects) {
			DynamicObjectCollection entryentitydys= dy.getDynamicObjectCollection("entryentity1");
			for(DynamicObject entrydy:entryentitydys) {
				Long malstatdataid=entrydy.getLong("malstatdataid1");
				if(malstatdataid!=null && malstatdataid!=0l) {
					curIdSet.add(malstatdataid);
				}
			}
		}
		
		//之前已有的数据
		for(DynamicObject dy:oldinvoiceObjects) {
			DynamicObjectCollection entryentitydys= dy.getDynamicObjectCollection("entryentity1");
			for(DynamicObject entrydy:entryentitydys) {
				Long malstatdataid=entrydy.getLong("malstatdataid1");
				// For example, old links {1,2} with new links {2,3} give deleteIdSet {1}.
				// Statement 2 keeps its number, and statement 3 is not written by this method.
				if(malstatdataid!=null && malstatdataid!=0l && !curIdSet.contains(malstatdataid)) {
					deleteIdSet.add(malstatdataid);
				}
			}
		}
		if(deleteIdSet.size()==0) {
			return;
		}		
		//找到对账单表头,清空发票号码
		QFilter filter = new QFilter("id", "in",deleteIdSet);
		DynamicObject[] bills=BusinessDataServiceHelper.load("mal_statement_data", "id,purinvoiceno", new QFilter[] {filter});
		for(DynamicObject bill:bills) {
			bill.set("purinvoiceno", null );						
		}
		SaveServiceHelper.save(bills);
	}
	public static void writeBackTobeDeleteMalstatdataidByAdd(DynamicObject[] invoiceObjects) {
		//找到需要处理的
		Set<Long> curIdSet=new HashSet<Long>(64);
		Map<Long,String> malstatdataidMap=new HashMap<Long,String>(64);
		for(DynamicObject dy:invoiceObjects) {
			DynamicObjectCollection entryentitydys= dy.getDynamicObjectCollection("entryentity1");
			for(DynamicObject entrydy:entryentitydys) {
				Long malstatdataid=entrydy.getLong("malstatdataid1");
				if(malstatdataid!=null && malstatdataid!=0l) {
					// If two invoices link the same statement, the invoice processed later decides
					// its purinvoiceno.
					malstatdataidMap.put(malstatdataid,dy.getString("billno"));
					curIdSet.add(malstatdataid);
				}
			}
		}
		if(curIdSet.size()==0) {
			return;
		}		

		//找到对账单表头,回写发票号码
		QFilter filter = new QFilter("id", "in",curIdSet);
		DynamicObject[] bills=BusinessDataServiceHelper.load("mal_statement_data", "id,purinvoiceno", new QFilter[] {filter});
		for(DynamicObject bill:bills) {
			Long id=bill.getLong("id");
			// Every loaded id came from curIdSet, so each one has an entry in the map holding its
			// invoice's billno.
			String purinvoiceno=malstatdataidMap.get(id);
			bill.set("purinvoiceno", purinvoiceno );						
		}
		SaveServiceHelper.save(bills);
	}

}
