// Example that does the host server's part, which cannot be had: starts the agent slot refresh and
// the queues, then serves the contacts of the agent ids given on the command line.
package com.me.as.framework.server.example;

import com.me.as.framework.server.agent.contact.ASAgentLastContactUtil;
import com.me.as.framework.server.agent.slot.ASAgentSlotAllocationHandler;
import com.me.as.framework.server.agent.slot.ASAgentSlotProvider;
import com.me.as.framework.server.agent.slot.ASAgentSlotRefreshTask;
import com.me.as.framework.server.queue.ASQueueHandler;

import java.io.File;
import java.util.Properties;

public class ASHostExample {
    public static void main(String[] args) throws Exception {
        // Applies the slot settings and builds the slots before any offset is asked for;
        // ASAgentSlotTest shows this run also enables the refresh scheduler.
        ASAgentSlotAllocationHandler.getInstance().executeTask(new Properties());
        ASQueueHandler.createAndStartQueuesFromDB();
        for (String id : args) {
            // Each id gets a second slot here; asking again for an id moves it to another slot, so
            // a repeated id is moved, not counted twice.
            long ofset = ASAgentSlotProvider.getInstance().getRefreshOfset(Long.valueOf(id));
            // Stamping each contact keeps these agents from being freed by the refresh run below.
            ASAgentLastContactUtil.getInstance().agentLastContactUpdate(Long.parseLong(id));
            System.out.println("agent " + id + " refresh offset " + ofset + " ms");
        }
        // the refresh that the start-up queued on the scheduler's thread finishes first
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("AgentSlotRefreshTask")) {
                thread.join();
            }
        }
        new ASAgentSlotRefreshTask().executeTask(new Properties());
        // The report sits in logs under server.home, as written by the refresh task.
        System.out.println("allocation report: " + new File(System.getProperty("server.home"), "logs/asagent-slot-allocations.txt"));
    }
}
