/*
 * Registers the shared provider implementation under the GeoItems authority.
 */
package it.brinotor.common;

public class GeoItemsContentProvider extends it.brinotor.providers.GeoItemsContentProvider {
	public GeoItemsContentProvider() {
		super(GeoItems.AUTHORITY);
	}
}
