/*
 * Lets the topic list ask whether a topic may be added as a to-do, and then add or remove it.
 */
package me.firecracker.common.ui.details.lecture;

import me.firecracker.common.Model.topic.Topic;

public interface OnTopicAddToDoListener {
    public void onAddTopic(Topic topic);
    public void onRemoveTopic(Topic topic);
    public boolean canBeAdded(Topic topic);
}
