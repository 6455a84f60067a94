/*
 * Lists tenant initialization stages in order, from UNINITIALIZED to FULLY_INITIALIZED.
 * Declaration order matters, because valueOf(int), prev and next all move by ordinal.
 */
package com.selvavel.model.tenant;

public enum TenantInitializationStatus {
	UNINITIALIZED,
	DB_INITIALIZED,
	APPLICATION_INITIALIZED,
	TENANT_USAGE_STATISTICS_INITIALIZED,
	HEART_BEAT_MONITORING_INITIALIZED,
	BULK_OPERATION_INITIALIZED,
	CACHE_LISTENERS_INITIALIZED,
	JWT_KEYS_INITIALIZED,
	MICROSERVICE_INITIALIZED,
	PROCESS_INITIALIZED,
	DATA_MIGRATION_RUN_INITIALIZED,
	FULLY_INITIALIZED;

	public static TenantInitializationStatus valueOf(int ordinal) {
		// With twelve constants, any ordinal of 12 or more clamps to FULLY_INITIALIZED, while a
		// negative ordinal matches nothing and reaches the exception.
		if (ordinal >= values().length) {
			return FULLY_INITIALIZED;
		}
		for (TenantInitializationStatus value : TenantInitializationStatus.values()) {
			if (value.ordinal() == ordinal) {
				return value;
			}
		}
		throw new IllegalArgumentException("No enum const "+TenantInitializationStatus.class+"."+ordinal);
	}

	public TenantInitializationStatus prev() {
		// UNINITIALIZED has no predecessor, so it yields null.
		return ordinal() > 0 ? TenantInitializationStatus.valueOf(ordinal() - 1) : null;
	}

	public TenantInitializationStatus next() {
		int newOrdinal = ordinal() + 1;
		// FULLY_INITIALIZED yields null rather than itself, even though valueOf(12) would clamp to
		// it.
		return newOrdinal < values().length ? TenantInitializationStatus.valueOf(newOrdinal) : null;
	}


}
