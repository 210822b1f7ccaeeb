/*
 * Carries the downloaded inbound resource list from the service's download callback to the
 * presenter, which uses it only when its own type is inbound.
 */
package de.brabevia.android.qr.events;

import de.brabevia.android.qr.models.ModelReceiptResource;

import java.util.List;

public class InboundReceiptResourcesEvent {
    private List<ModelReceiptResource> resources;

    public InboundReceiptResourcesEvent(List<ModelReceiptResource> res) {
        this.resources = res;
    }

    public List<ModelReceiptResource> getResources() {
        return resources;
    }


}
