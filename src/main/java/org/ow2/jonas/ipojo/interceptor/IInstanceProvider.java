package org.ow2.jonas.ipojo.interceptor;

import java.util.Date;
import java.util.Map;

import org.apache.felix.ipojo.architecture.InstanceDescription;

/**
 * What is known of an iPOJO component instance: its state, its times and the throwables it
 * reported.
 */
public interface IInstanceProvider {

    String getName();

    ComponentInstanceState getStateComponent();

    String getDeployable();

    Date getStartTime();

    Long getUpTime();

    Date getShutdownTime();

    Map<Throwable, Long> getThrowables();

    String getSource();

    InstanceDescription getInstanceDescription();
}
