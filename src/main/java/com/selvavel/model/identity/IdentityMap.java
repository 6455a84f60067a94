/*
 * Stores the link between a global identifier and a typed external identifier as three plain
 * strings, and rebuilds GId or XtId objects from them on request; the nested builder collects a
 * GId and an ID and hands both to the two-object constructor.
 */
package com.selvavel.model.identity;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.idtype.XtId;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IdentityMap {

	private String globalId;
	private String externalIdType;
	private String externalId;

	/**
	 * Both arguments must be non-null, because their getters are called directly.
	 */
	public IdentityMap(GId globalId, ID externalId) {
		this.globalId = globalId.getValue();
		this.externalIdType = externalId.getType();
		this.externalId = externalId.getValue();
	}

	public XtId asExternalId() {
		return new XtId(externalIdType, externalId);
	}

	public GId asGlobalId() {
		return new GId(globalId);
	}

	public static IdentityMapBuilder anIdentityMap() {
		return new IdentityMapBuilder();
	}

	public static class IdentityMapBuilder {
		private GId globalId;
		private ID externalId;

		IdentityMapBuilder() {}

		public IdentityMapBuilder globalId(GId globalId) {
			this.globalId = globalId;
			return this;
		}

		public IdentityMapBuilder externalId(ID externalId) {
			this.externalId = externalId;
			return this;
		}

		/**
		 * Calling build() before setting both fields passes null to the constructor, which then
		 * throws NullPointerException.
		 */
		public IdentityMap build() {
			return new IdentityMap(globalId, externalId);
		}

		@Override
		public String toString() {
			return "IdentityMap.IdentityMapBuilder(globalId=" + globalId + ", externalId=" + externalId + ")";
		}
	}
}
