/*
 * Carries the downloaded outbound resource list from the service's download callback to the
 * presenter, which uses it only when its own type is outbound.
 */
package de.brabevia.android.qr.events;

import de.brabevia.android.qr.models.ModelReceiptResource;

import java.util.List;

public class OutboundReceiptResourcesEvent {
    private List<ModelReceiptResource> resources;

    public OutboundReceiptResourcesEvent(List<ModelReceiptResource> res) {
        this.resources = res;
    }

    public List<ModelReceiptResource> getResources() {
        return resources;
    }


}
