package app.monitor;

import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.SendEvent;

/**
 * Hands each event to MonitorController with the agent's context and configuration: buffered,
 * then uploaded while logged in.
 */
public final class EventDispatcher {
    private static final EventDispatcher INSTANCE = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return INSTANCE;
    }

    public void sendEvent(SendEvent event) {
        MonitorAgent agent = MonitorAgent.getInstance();
        MonitorController.sendEvent(agent.getContext(), agent.getConfigStore(), event);
    }
}
