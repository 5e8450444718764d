// Stand-in for the Paper/Folia server API: a task handed to a scheduler.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Empty, unlike Folia's, which has cancel().
 */
public interface ScheduledTask {
}
