/*
 * Carries one mutable string describing a service event, set at construction and readable or
 * replaceable through its accessors.
 */
package esrg.digitalsignage.standbyplayer.manager.eventbus;

public class AidlServiceEvent {

    private String serviceEvent;

    public AidlServiceEvent(String serviceEvent) {
        this.serviceEvent = serviceEvent;
    }

    public String getServiceEvent() {
        return serviceEvent;
    }

    public void setServiceEvent(String serviceEvent) {
        this.serviceEvent = serviceEvent;
    }
}
