/*
 * Tracks the lifecycle and errors of one iPOJO component instance and exposes them through
 * IInstanceProvider. stateChanged stamps start and shutdown times, and onError records each
 * reported Throwable with the time it arrived. The getters derive name, state, uptime, source and
 * description from that data and from the handler's instance manager. configure registers this
 * handler with the instance manager for the POJO methods named in metadata. Each public lifecycle
 * and query method except getComponentInstance checks a per-member flag; when the bound
 * InstanceManager lists that member, the call is wrapped in onEntry/onExit/onError, and field
 * reads and writes go through onGet/onSet instead of the local field.
 */
package org.ow2.jonas.ipojo.interceptor.internal.handler;

import java.lang.reflect.Member;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.ConfigurationException;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.PrimitiveHandler;
import org.apache.felix.ipojo.architecture.InstanceDescription;
import org.apache.felix.ipojo.metadata.Element;
import org.apache.felix.ipojo.parser.MethodMetadata;
import org.ow2.jonas.ipojo.interceptor.ComponentInstanceState;
import org.ow2.jonas.ipojo.interceptor.IInstanceProvider;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;

/**
 * Acts both as the handler attached to an instance (PrimitiveHandler) and as the read-only view of
 * that instance (IInstanceProvider); as a Pojo, getComponentInstance hands back the bound manager.
 */
public class iPOJOInterceptor
        extends PrimitiveHandler
        implements IInstanceProvider, Pojo {

    
    /**
     * Manager used by the interception wrappers and the field accessors. It is assigned only in
     * bindInstanceManager and only for a non-null argument, so it stays null after the public
     * constructor. The Impl methods use getInstanceManager() from the handler superclass instead.
     */
    private InstanceManager instanceManager;

    
    /**
     * Reads the local field, or the manager's onGet value when the field is registered with it;
     * the startTime, shutdownTime and throwables pairs below follow the same pattern.
     */
    String getDeployableField()
    {
        if (!deployableIntercepted) {
            return this.deployable;
        } else {
            return (String) this.instanceManager.onGet(this, "deployable");
        }
    }
    
    /**
     * When the field is intercepted the value goes only to onSet and the local field keeps its old
     * value, so a read must take the same branch as the write to see it.
     */
    void setDeployableField(String deployable)
    {
        if (!deployableIntercepted) {
            this.deployable = deployable;
        } else {
            this.instanceManager.onSet(this, "deployable", deployable);
        }
    }
    
    Date getStartTimeField()
    {
        if (!startTimeIntercepted) {
            return this.startTime;
        } else {
            return (Date) this.instanceManager.onGet(this, "startTime");
        }
    }
    
    void setStartTimeField(Date startTime)
    {
        if (!startTimeIntercepted) {
            this.startTime = startTime;
        } else {
            this.instanceManager.onSet(this, "startTime", startTime);
        }
    }
    
    Date getShutdownTimeField()
    {
        if (!shutdownTimeIntercepted) {
            return this.shutdownTime;
        } else {
            return (Date) this.instanceManager.onGet(this, "shutdownTime");
        }
    }
    
    void setShutdownTimeField(Date shutdownTime)
    {
        if (!shutdownTimeIntercepted) {
            this.shutdownTime = shutdownTime;
        } else {
            this.instanceManager.onSet(this, "shutdownTime", shutdownTime);
        }
    }
    
    Map getThrowablesField()
    {
        if (!throwablesIntercepted) {
            return this.throwables;
        } else {
            return (Map) this.instanceManager.onGet(this, "throwables");
        }
    }
    
    void setThrowablesField(Map throwables)
    {
        if (!throwablesIntercepted) {
            this.throwables = throwables;
        } else {
            this.instanceManager.onSet(this, "throwables", throwables);
        }
    }

    /**
     * Passing null makes bindInstanceManager return at once, so every interception flag stays
     * false and all fields and methods take their local paths.
     */
    public iPOJOInterceptor() {
        this(null);
    }

    /**
     * Binding has to happen before the first setter call, so the initial map is written where
     * later reads will look for it. LinkedHashMap keeps errors in arrival order. Reporting the
     * same Throwable again updates its time but keeps its original position. The map is
     * synchronized, as errors may be reported from several threads.
     */
    private iPOJOInterceptor(InstanceManager newInstanceManager) {
        bindInstanceManager(newInstanceManager);
        this.setThrowablesField(Collections.synchronizedMap(new LinkedHashMap<Throwable, Long>()));
    }

    /**
     * When intercepted, the manager sees onEntry before doConfigure and onExit with a null result
     * after it. Any Throwable, ConfigurationException included, goes to onError and is rethrown
     * unchanged. Catching Throwable compiles without widening the throws clause because rethrowing
     * an effectively final caught exception only carries the checked types the try body can throw.
     */
    @Override
    public void configure(Element metadata, Dictionary configuration)
            throws ConfigurationException {
        
        if (!configureIntercepted) {
			
            doConfigure(metadata,configuration);
			
        } else {
            try {
                this.instanceManager.onEntry(this, "configure$org_apache_felix_ipojo_metadata_Element$java_util_Dictionary", new Object[] {metadata, configuration});
                doConfigure(metadata,configuration);
                this.instanceManager.onExit(this, "configure$org_apache_felix_ipojo_metadata_Element$java_util_Dictionary", null);
            } catch (Throwable e) {
                this.instanceManager.onError(this, "configure$org_apache_felix_ipojo_metadata_Element$java_util_Dictionary", e);
                throw e; // rethrow
            }
            
        }
}

    /**
     * Static and shared by all instances; used only for the debug messages in doStart and doStop.
     */
    private static Log logger = LogFactory.getLog(iPOJOInterceptor.class);

    /**
     * Name of the metadata child elements doConfigure reads; METHOD_ATTRIBUTE is the attribute on
     * each that holds the POJO method name.
     */
    private static final String CALLBACK_ELEMENT = "callback";

    private static final String METHOD_ATTRIBUTE = "method";
    
    /**
     * Prepended to the instance name by getSource: an instance named foo gives ipojo/instance/foo.
     */
    public static final String PREFIX_SOURCE = "ipojo/instance/";

    /**
     * Each field flag starts false and is set only when bindInstanceManager finds the field's name
     * among the manager's registered fields; while false, the paired value lives in the local
     * field declared after it.
     */
    private boolean deployableIntercepted;
	private String deployable;
	private boolean startTimeIntercepted;
	private Date startTime;
	private boolean shutdownTimeIntercepted;
	private Date shutdownTime;
	private boolean throwablesIntercepted;
	private Map<Throwable,Long> throwables;
	
	
    /**
     * Method flags. Each is keyed by the method name followed by its parameter types joined with
     * $, for example stateChanged$int.
     */
    private boolean configureIntercepted;
    private boolean onErrorIntercepted;
    private boolean stateChangedIntercepted;
    private boolean stopIntercepted;
    private boolean startIntercepted;
    private boolean getNameIntercepted;
    private boolean getStateComponentIntercepted;
    private boolean getDeployableIntercepted;
    private boolean getStartTimeIntercepted;
    private boolean getUpTimeIntercepted;
    private boolean getShutdownTimeIntercepted;
    private boolean getThrowablesIntercepted;
    private boolean getSourceIntercepted;
    private boolean getInstanceDescriptionIntercepted;

	/**
	 * Registers this handler with the instance manager once for each POJO method named by a
	 * callback element. Metadata with no callback elements registers nothing. It uses
	 * getInstanceManager() rather than the instanceManager field, which is null after the public
	 * constructor.
	 */
	private void doConfigure(Element metadata, Dictionary configuration) throws ConfigurationException {
		InstanceManager instanceManager = getInstanceManager();
        Element[] callbacks = metadata.getElements(CALLBACK_ELEMENT);
        if (callbacks != null) {
            for (int i = 0; i < callbacks.length; i++) {
                Element callback = callbacks[i];
                String name = callback.getAttribute(METHOD_ATTRIBUTE);
                MethodMetadata method = getPojoMetadata().getMethod(name);
                instanceManager.register(method, this);
            }
        }

	}
    
    /**
     * Uses the same onEntry/onExit/onError bracket as configure when its flag is set. The inner
     * onError call reports a failure of this method itself, not the throwable it was handed.
     */
    @Override
    public void onError(Object pojo, Member method, Throwable throwable) {
        if (!onErrorIntercepted) {
			
            doOnError(pojo,method,throwable);
			
        } else {
            try {
                this.instanceManager.onEntry(this, "onError$java_lang_Object$java_lang_reflect_Member$java_lang_Throwable", new Object[] {pojo, method, throwable});
                doOnError(pojo,method,throwable);
                this.instanceManager.onExit(this, "onError$java_lang_Object$java_lang_reflect_Member$java_lang_Throwable", null);
            } catch (Throwable e) {
                this.instanceManager.onError(this, "onError$java_lang_Object$java_lang_reflect_Member$java_lang_Throwable", e);
                throw e; // rethrow
            }
            
        }
}

	/**
	 * The pojo and method arguments are ignored; only the throwable and its arrival time in
	 * milliseconds are kept. Throwable does not override equals, so keys match by identity: two
	 * separate exceptions with the same message become two entries.
	 */
	private void doOnError(Object pojo, Member method, Throwable throwable) {
        this.getThrowablesField().put(throwable, System.currentTimeMillis());
	}

    /**
     * The int state is boxed into the argument array passed to onEntry.
     */
    @Override
    public void stateChanged(int state) {
        if (!stateChangedIntercepted) {
			
            doStateChanged(state);
			
        } else {
            try {
                this.instanceManager.onEntry(this, "stateChanged$int", new Object[] {state});
                doStateChanged(state);
                this.instanceManager.onExit(this, "stateChanged$int", null);
            } catch (Throwable e) {
                this.instanceManager.onError(this, "stateChanged$int", e);
                throw e; // rethrow
            }
            
        }
}
	
	/**
	 * A state that adapt does not know throws IllegalArgumentException before any time is touched.
	 * Each of INVALID, STOPPED and DISPOSED sets the shutdown time to now, so a STOPPED after an
	 * INVALID moves it later.
	 */
	private void doStateChanged(int state) {
		switch (adapt(state)) {
        case INVALID:
            // Fall through.
        case STOPPED:
            // Fall through.
        case DISPOSED:
            this.setShutdownTimeField(new Date());
            break;
        case VALID:
            // A second VALID overwrites the start time, so uptime counts only from the latest
            // entry into VALID.
            this.setStartTimeField(new Date());
            // Clearing the shutdown time makes getUpTime measure against the current time again.
            this.setShutdownTimeField(null);
            break;
        }
	}


    /**
     * Only logs. No recorded time or throwable is reset, so all of them survive a stop.
     */
    @Override
    public void stop() {
        if (!stopIntercepted) {
			
            doStop();
			
        } else {
            try {
                this.instanceManager.onEntry(this, "stop", new Object[] {});
                doStop();
                this.instanceManager.onExit(this, "stop", null);
            } catch (Throwable e) {
                this.instanceManager.onError(this, "stop", e);
                throw e; // rethrow
            }
            
        }
}

	private void doStop() {
		logger.debug("iPOJO interceptor of " + getInstanceManager().getInstanceName() + " has been stopped.");
	}

	/**
	 * Only logs; the start time is set by stateChanged on VALID, not here.
	 */
	@Override
    public void start() {
        if (!startIntercepted) {
			
            doStart();
			
        } else {
            try {
                this.instanceManager.onEntry(this, "start", new Object[] {});
                doStart();
                this.instanceManager.onExit(this, "start", null);
            } catch (Throwable e) {
                this.instanceManager.onError(this, "start", e);
                throw e; // rethrow
            }    
        }
}
	
	private void doStart() {
		logger.debug("iPOJO interceptor start on pojo " + getInstanceManager().getInstanceName());
	}

	/**
	 * Returns the instance name from the handler's instance manager; getSource calls this public
	 * method, so its interception applies there as well.
	 */
	public String getName() {
        if (!getNameIntercepted) {
            return getNameImpl();
        } else {
            try {
                this.instanceManager.onEntry(this, "getName", new Object[] {});
                String result = getNameImpl();
                this.instanceManager.onExit(this, "getName", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getName", e);
                throw e; // rethrow
            }
            
        }
}
	
	private String getNameImpl() {
		return getInstanceManager().getInstanceName();
	}

	/**
	 * Reads the manager's current int state and converts it with adapt, so an unknown state
	 * surfaces as IllegalArgumentException.
	 */
	public ComponentInstanceState getStateComponent() {
        if (!getStateComponentIntercepted) {
            return getStateComponentImpl();
        } else {
            try {
                this.instanceManager.onEntry(this, "getStateComponent", new Object[] {});
                ComponentInstanceState result = getStateComponentImpl();
                this.instanceManager.onExit(this, "getStateComponent", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getStateComponent", e);
                throw e; // rethrow
            }    
        }
}
	
	private ComponentInstanceState getStateComponentImpl() {
		return adapt(getInstanceManager().getState());
	}

	/**
	 * Gives the ComponentInstanceState of an int state of ComponentInstance.
	 */
	private static ComponentInstanceState adapt(final int state) {
		// Maps each of the four ComponentInstance constants to the enum value of the same name;
		// any other int is rejected.
		switch (state) {
		case ComponentInstance.DISPOSED:
		    return ComponentInstanceState.DISPOSED;
		case ComponentInstance.STOPPED:
		    return ComponentInstanceState.STOPPED;
		case ComponentInstance.INVALID:
		    return ComponentInstanceState.INVALID;
		case ComponentInstance.VALID:
		    return ComponentInstanceState.VALID;
		default:
		    throw new IllegalArgumentException("Invalid ComponentInstance state: " + state);
		}
	}

	public String getDeployable() {
        if (!getDeployableIntercepted) {
            return getDeployableImpl();
        } else {
            try {
                this.instanceManager.onEntry(this, "getDeployable", new Object[] {});
                String result = getDeployableImpl();
                this.instanceManager.onExit(this, "getDeployable", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getDeployable", e);
                throw e; // rethrow
            }    
        }
}
	
	private String getDeployableImpl() {
		return null;
	}

	/**
	 * Null until the instance first reaches VALID.
	 */
	public Date getStartTime() {
        if (!getStartTimeIntercepted) {
            return getStartTimeImpl();
        } else {
            try {
                this.instanceManager.onEntry(this, "getStartTime", new Object[] {});
                Date result = getStartTimeImpl();
                this.instanceManager.onExit(this, "getStartTime", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getStartTime", e);
                throw e; // rethrow
            }    
        }
}

	private Date getStartTimeImpl() {
		return this.getStartTimeField();
	}

	public Long getUpTime() {
        if (!getUpTimeIntercepted) {
            return getUpTimeImpl();
        } else {
            try {
                this.instanceManager.onEntry(this, "getUpTime", new Object[] {});
                Long result = getUpTimeImpl();
                this.instanceManager.onExit(this, "getUpTime", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getUpTime", e);
                throw e; // rethrow
            }    
        }
}

	/**
	 * While no shutdown time is set, uptime is measured to the current time. After shutdown it
	 * stays fixed. Example: start at 1000 ms and shutdown at 4000 ms gives 3000. Before the first
	 * valid period there is no start time, and no uptime (null).
	 */
	private Long getUpTimeImpl() {
		if (this.getStartTimeField() == null) {
			return null;
		}
		Date lastTime;
		// A null shutdown time means the instance is still valid, so the result grows with each
		// call.
		if (this.getShutdownTimeField() == null) {
			lastTime = new Date();
		} else {
			lastTime = this.getShutdownTimeField();
		}
		// Example: start at 2000 ms and no shutdown, called at 7500 ms, gives 5500.
		return lastTime.getTime() - this.getStartTimeField().getTime();
	}

	/**
	 * Null before any state change and while VALID; otherwise it is the time of the last INVALID,
	 * STOPPED or DISPOSED transition.
	 */
	public Date getShutdownTime() {
        if (!getShutdownTimeIntercepted) {
			
            return getShutdownTimeImpl();
			
        } else {
            try {
                this.instanceManager.onEntry(this, "getShutdownTime", new Object[] {});
                Date result = getShutdownTimeImpl();
                this.instanceManager.onExit(this, "getShutdownTime", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getShutdownTime", e);
                throw e; // rethrow
            }    
        }
}

	private Date getShutdownTimeImpl() {
		return this.getShutdownTimeField();
	}

	/**
	 * Callers get a snapshot in insertion order, and changing it does not affect the recorded
	 * errors.
	 */
	public Map<Throwable, Long> getThrowables() {
        if (!getThrowablesIntercepted) {
			
            return getThrowablesImpl();
			
        } else {
            try {
                this.instanceManager.onEntry(this, "getThrowables", new Object[] {});
                Map<Throwable, Long> result = getThrowablesImpl();
                this.instanceManager.onExit(this, "getThrowables", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getThrowables", e);
                throw e; // rethrow
            }    
        }
}
	
	/**
	 * Returns a copy, taken under the map's lock, so a reader never meets a concurrent report.
	 */
	@SuppressWarnings("unchecked")
	private Map<Throwable, Long> getThrowablesImpl() {
		Map<Throwable, Long> throwables = this.getThrowablesField();
		// The LinkedHashMap copy constructor iterates the source, and iterating a synchronizedMap
		// is not locked by the wrapper, so the explicit block is what keeps a concurrent put out.
		synchronized (throwables) {
			return new LinkedHashMap<Throwable, Long>(throwables);
		}
	}

	public String getSource() {
        if (!getSourceIntercepted) {
			
            return getSourceImpl();
			
        } else {
            try {
                this.instanceManager.onEntry(this, "getSource", new Object[] {});
                String result = getSourceImpl();
                this.instanceManager.onExit(this, "getSource", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getSource", e);
                throw e; // rethrow
            }    
        }
}
	
	private String getSourceImpl() {
		// Goes through the public getName, so when getName is intercepted this nests an
		// onEntry/onExit pair inside getSource's own.
		return PREFIX_SOURCE + getName();
	}

    public InstanceDescription getInstanceDescription() {
        if (!getInstanceDescriptionIntercepted) {
            return getInstanceDescriptionImpl();
        } else {
            try {
                this.instanceManager.onEntry(this, "getInstanceDescription", new Object[] {});
                InstanceDescription result = getInstanceDescriptionImpl();
                this.instanceManager.onExit(this, "getInstanceDescription", result);
                return result;
            } catch (Throwable e) {
                this.instanceManager.onError(this, "getInstanceDescription", e);
                throw e; // rethrow
            }    
        }
}
    
	/**
	 * Returns the description held by the handler's instance manager, not one built here.
	 */
	private InstanceDescription getInstanceDescriptionImpl() {
		return getInstanceManager().getInstanceDescription();
	}
    
    
    // Records the manager and which fields and methods it intercepts.
    private void bindInstanceManager(InstanceManager value)
    {
        // A null manager leaves the field unset and every flag false.
        if (value == null) {
            return;
        }
        this.instanceManager = value;
        // A null set of registered fields leaves all field flags false, and any name that is not
        // listed keeps its flag false too.
        Set fieldsInterception = this.instanceManager
                .getRegistredFields();
        if (fieldsInterception != null) {
        	 if (fieldsInterception.contains("deployable"))
             {
                 this.deployableIntercepted = true;
             }
            if (fieldsInterception.contains("shutdownTime"))
            {
                this.shutdownTimeIntercepted = true;
            }
            if (fieldsInterception.contains("startTime"))
            {
                this.startTimeIntercepted = true;
            }
            if (fieldsInterception.contains("throwables"))
            {
                this.throwablesIntercepted = true;
            }
        }
        // Matching is by exact string, so each key here must equal the one its wrapper passes to
        // onEntry, onExit and onError.
        Set methodsInterception = this.instanceManager
                .getRegistredMethods();
        if (methodsInterception != null) {
            if (methodsInterception.contains("configure$org_apache_felix_ipojo_metadata_Element$java_util_Dictionary"))
            {
                this.configureIntercepted = true;
            }
            if (methodsInterception.contains("onError$java_lang_Object$java_lang_reflect_Member$java_lang_Throwable"))
            {
                this.onErrorIntercepted = true;
            }
            if (methodsInterception.contains("stateChanged$int"))
            {
                this.stateChangedIntercepted = true;
            }
            if (methodsInterception.contains("stop"))
            {
                this.stopIntercepted = true;
            }
            if (methodsInterception.contains("start"))
            {
                this.startIntercepted = true;
            }
            if (methodsInterception.contains("getName"))
            {
                this.getNameIntercepted = true;
            }
            if (methodsInterception.contains("getStateComponent"))
            {
                this.getStateComponentIntercepted = true;
            }
            if (methodsInterception.contains("getDeployable"))
            {
                this.getDeployableIntercepted = true;
            }
            if (methodsInterception.contains("getStartTime"))
            {
                this.getStartTimeIntercepted = true;
            }
            if (methodsInterception.contains("getUpTime"))
            {
                this.getUpTimeIntercepted = true;
            }
            if (methodsInterception.contains("getShutdownTime"))
            {
                this.getShutdownTimeIntercepted = true;
            }
            if (methodsInterception.contains("getThrowables"))
            {
                this.getThrowablesIntercepted = true;
            }
            if (methodsInterception.contains("getSource"))
            {
                this.getSourceIntercepted = true;
            }
            if (methodsInterception.contains("getInstanceDescription"))
            {
                this.getInstanceDescriptionIntercepted = true;
            }
        }
    }
    
    
    /**
     * Returns the field set by bindInstanceManager, which is null when no manager was bound.
     */
    public ComponentInstance getComponentInstance() {
        return this.instanceManager;
    }
}
