/*
 * Creates service objects as dynamic proxies whose calls go either to a local handler or to an EJB
 * handler, depending on whether the interface is listed in the "service.xml" resource. The nested
 * Handler parses that resource once, at class initialisation, and builds a map from interface name
 * to lookup settings. Each interface starts from a copy of the global settings read before it. A
 * parse failure is stored and rethrown by every later getInstance, so a broken configuration fails
 * each request instead of class loading.
 */
package sba.common.service;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import sba.common.exc.ApplicationException;
import sba.common.exc.SystemException;
import sba.common.service.ejb.EjbServiceHandler;
import sba.common.util.StringUtil;
import sba.common.util.StrongReferences;
import sba.common.xml.SimpleHandler;
import sba.common.xml.XmlException;
import sba.common.xml.XmlParser;

public final class ServiceFactory {
    public static Service getInstance(Class serviceInterface) throws ApplicationException {
        return getInstance(serviceInterface, null, null);
    }

    public static Service getInstance(Class serviceInterface, 
                                          ServiceAuthenticationHandler authHandler) 
        throws ApplicationException {
        
        return getInstance(serviceInterface, null, authHandler);
    }
    
    public static Service getInstance(Class serviceInterface,
                                      Object[] initArgs) throws ApplicationException {

        return getInstance(serviceInterface, initArgs, null);
    }
    
    public static Service getInstance(Class serviceInterface, 
                                      Object[] initArgs,
                                      ServiceAuthenticationHandler authHandler) 
        throws ApplicationException {        
        
        if (serviceInterface == null) {
            throw new IllegalArgumentException();
        }
        
        // A configuration error found at start-up surfaces on this and every later call.
        if (sm_startupException != null) {
            throw sm_startupException;
        }
        
        EjbServiceHandler.LookupInfo lookupInfo = null;
        
        if (sm_lookupInfoMap != null) {
            lookupInfo = (EjbServiceHandler.LookupInfo) sm_lookupInfoMap.get(serviceInterface.getName());
        }
        
        InvocationHandler handler;
        
        // Interfaces absent from the configuration run locally, and all of them do when it lists
        // no interface; in that case the authentication handler goes unused.
        if (lookupInfo == null) {
            handler = new UnmanagedServiceHandler(serviceInterface, initArgs);
        } else {
            handler = new EjbServiceHandler(serviceInterface, initArgs, lookupInfo, authHandler);
        }
        
        // The proxy implements only serviceInterface, so the cast to Service succeeds only when
        // that interface extends Service.
        return (Service) Proxy.newProxyInstance(
            serviceInterface.getClassLoader(), 
            new Class[] {serviceInterface}, 
            handler
        );
    }
    
    private ServiceFactory() {}
    
    /**
     * Maps interface names to lookup settings; null when the configuration names no interface.
     */
    private static final HashMap sm_lookupInfoMap;
    /**
     * Non-null only when parsing the configuration failed.
     */
    private static final SystemException sm_startupException;
    
    private static final String RESOURCE_NAME = "service.xml";
    private static final String DTD_RESOURCE_NAME = "service.dtd";
    private static final String DTD_SYSTEM_ID = "file:/service.dtd";
    private static final Class DTD_RESOURCE_CLASS;
    
    /**
     * SAX handler for the configuration: settings met before the first interface element fill a
     * global LookupInfo, and each interface element starts a LookupInfo cloned from it, which
     * later settings then change.
     */
    private static final class Handler extends SimpleHandler {
        
        public Handler(String dtdSystemId, Class dtdResourceClass, String dtdResourceName) {
            super(dtdSystemId, dtdResourceClass, dtdResourceName, ELEMENTS);
        }
        
        public HashMap getLookupInfoMap() {
            return m_lookupInfoMap;
        }
        
        @Override
        protected void handleStartDocument() {
            // Each parse starts in the global section with default settings.
            m_globalSection = true;
            m_globalLookupInfo = new EjbServiceHandler.LookupInfo();
        }
        
        @Override
        protected void handleElement(String tag, String val) throws SAXException {
            // Surrounding whitespace is dropped, so "  true " reads as "true" and " 3 " as 3.
            val = val.trim();
            
            if (tag.equals(TAG_LOOKUP_ATTEMPTS)) {
                setLookupAttempts(tag, val);
            } else if (tag.equals(TAG_CONTEXT_CACHE)) {
                setContextCache(val);
            } else if (tag.equals(TAG_CONTEXT_SINGLE_AUTH)) {
                setContextSingleAuth(val);
            } else if (tag.equals(TAG_JNDI_PROP_NAME)) {
                // The name is held until the next value element; a value with no pending name is
                // ignored, and a second name before any value replaces the first.
                m_jndiPropName = val;
            } else if (tag.equals(TAG_JNDI_PROP_VAL)) {
                if (m_jndiPropName != null) {
                    setJndiProperty(m_jndiPropName, val);
                    m_jndiPropName = null;
                }
            } else if (tag.equals(TAG_INTERFACE)) {
                // From the first interface element on, settings go to the current interface and no
                // longer to the global ones.
                m_globalSection = false;
                setInterface(val);
            } else if (tag.equals(TAG_JNDI_NAME)) {
                setJndiName(val);
            } else {
                // Reached only for a tag outside ELEMENTS, and then fails when assertions are
                // enabled.
                assert(false);
            }
        }
        
        private void setLookupAttempts(String tag, String attempts) throws SAXParseException {
            int lookupAttempts;
            
            try {
                // Text that is not an integer counts as 0, so "0", "-2" and "abc" are all rejected
                // below with a parse error at the current document position.
                lookupAttempts = Integer.parseInt(attempts);
            } catch (NumberFormatException exc) {
                lookupAttempts = 0;
            }
            
            if (lookupAttempts < 1) {
                String msg = StringUtil.concat(tag, " debe ser un valor entero mayor que cero");
                throw new SAXParseException(msg, getDocumentLocator());
            }
            
            // Before any interface element the global settings take the value; after one, the
            // current interface does.
            if (m_globalSection) {
                m_globalLookupInfo.m_lookupAttempts = lookupAttempts;
            } else if (m_lookupInfo != null) {
                m_lookupInfo.m_lookupAttempts = lookupAttempts;
            }
        }
        
        private void setContextCache(String val) {
            // Only "true" in any letter case enables it; any other text, "yes" included, disables
            // it.
            boolean contextCache = val.equalsIgnoreCase("true");
            
            if (m_globalSection) {
                m_globalLookupInfo.m_contextCache = contextCache;
            } else if (m_lookupInfo != null) {
                m_lookupInfo.m_contextCache = contextCache;
            }
        }
        
        private void setContextSingleAuth(String val) {
            boolean contextSingleAuth = val.equalsIgnoreCase("true");
            
            if (m_globalSection) {
                m_globalLookupInfo.m_contextSingleAuth = contextSingleAuth;
            } else if (m_lookupInfo != null) {
                m_lookupInfo.m_contextSingleAuth = contextSingleAuth;
            }
        }
        
        private void setJndiProperty(String name, String value) throws SAXParseException {
            if (m_globalSection) {
                if (m_globalLookupInfo.m_jndiProps == null) {
                    m_globalLookupInfo.m_jndiProps = new Hashtable();
                }
                
                // A property name may appear once in the global section; within an interface a
                // repeated name overwrites the earlier value.
                if (m_globalLookupInfo.m_jndiProps.containsKey(name)) {
                    String msg = StringUtil.concat("Propiedad JNDI repetida: ", name);
                    throw new SAXParseException(msg, getDocumentLocator());
                }
                
                m_globalLookupInfo.m_jndiProps.put(name, value);
            } else if (m_lookupInfo != null) {
                if (m_lookupInfo.m_jndiProps == null) {
                    m_lookupInfo.m_jndiProps = new Hashtable();
                }
                
                m_lookupInfo.m_jndiProps.put(name, value);
            }
        }
        
        private void setInterface(String interfaceName) throws SAXParseException {
            if (m_lookupInfoMap == null) {
                m_lookupInfoMap = new HashMap();
            }
            
            // Each interface may be listed once; a repeat is a parse error.
            if (m_lookupInfoMap.containsKey(interfaceName)) {
                String msg = StringUtil.concat("Interfaz repetida: ", interfaceName);
                throw new SAXParseException(msg, getDocumentLocator());
            }

            // The copy is taken from the global settings as they stand, which cannot change
            // afterwards because the global section ends with this first interface element.
            m_lookupInfo = (EjbServiceHandler.LookupInfo) m_globalLookupInfo.clone();
            m_lookupInfoMap.put(interfaceName, m_lookupInfo);
        }
        
        private void setJndiName(String val) {
            if (m_lookupInfo != null) {
                m_lookupInfo.m_jndiName = val;
                
                // Only when JNDI properties exist can there be a provider URL to adjust.
                if (m_lookupInfo.m_jndiProps != null) {
                    // Ajusta el URL del proveedor y el nombre JNDI cuando
                    // el prefijo URL definido es de tipo ormi://
                    fixJndiProperties(m_lookupInfo);
                }
            }
        }
        
        private void fixJndiProperties(EjbServiceHandler.LookupInfo lookupInfo) {
            String providerUrl = (String) lookupInfo.m_jndiProps.get(Context.PROVIDER_URL);
            
            if ((providerUrl != null) && providerUrl.startsWith(ORMI_PREFIX)) {
                String absoluteUrl = null;
                
                if (lookupInfo.m_jndiName.startsWith(ORMI_PREFIX)) {
                    // Es URL absoluta (comprobamos que coincida con el 
                    // prefijo URL definido?)
                    absoluteUrl = lookupInfo.m_jndiName;
                } else if (lookupInfo.m_jndiName.charAt(0) == '/') {
                    int len = providerUrl.length();

                    for (int i = ORMI_PREFIX.length(); i < len; ++i) {
                        if (providerUrl.charAt(i) == '/') {
                            providerUrl = providerUrl.substring(0, i);
                            absoluteUrl = StringUtil.concat(providerUrl, lookupInfo.m_jndiName);
                            break;
                        }
                    }

                    // El prefijo URL no tiene ruta: se usa completo
                    if (absoluteUrl == null) {
                        absoluteUrl = StringUtil.concat(providerUrl, lookupInfo.m_jndiName);
                    }
                } else {
                    absoluteUrl = StringUtil.concat(providerUrl, "/", lookupInfo.m_jndiName);
                }
                
                // Extraemos la base del URL ajustado para colocar 
                // el valor del Context.PROVIDER_URL
                int slashes = 0;
                // The last character is not scanned, so a trailing slash is not counted.
                int len = absoluteUrl.length() - 1;

                for (int i = ORMI_PREFIX.length(); i < len; ++i) {
                    if (absoluteUrl.charAt(i) == '/') {
                        ++slashes;
                        
                        if (slashes == 2) {
                            lookupInfo.m_jndiProps.put(
                                Context.PROVIDER_URL, 
                                absoluteUrl.substring(0, i)
                            );
                            lookupInfo.m_jndiName =  absoluteUrl.substring(i + 1);
                        }
                    }
                }
            }
        }
        
        /**
         * True until the document's first interface element.
         */
        private boolean m_globalSection;
        private EjbServiceHandler.LookupInfo m_globalLookupInfo;
        private HashMap m_lookupInfoMap;
        /**
         * Settings of the interface being read; null while still in the global section.
         */
        private EjbServiceHandler.LookupInfo m_lookupInfo;
        /**
         * Name of a JNDI property waiting for its value element.
         */
        private String m_jndiPropName;

        private static final String TAG_LOOKUP_ATTEMPTS = "lookup-attempts";
        private static final String TAG_CONTEXT_CACHE = "context-cache";
        private static final String TAG_CONTEXT_SINGLE_AUTH = "context-single-auth";
        private static final String TAG_JNDI_PROP_NAME = "name";
        private static final String TAG_JNDI_PROP_VAL = "value";
        private static final String TAG_INTERFACE = "interface";
        private static final String TAG_JNDI_NAME = "jndi-name";

        /**
         * Element names given to SimpleHandler; handleElement has a branch for each of them.
         */
        private static final String[] ELEMENTS = {
            TAG_LOOKUP_ATTEMPTS,
            TAG_CONTEXT_CACHE,
            TAG_CONTEXT_SINGLE_AUTH,
            TAG_JNDI_PROP_NAME,
            TAG_JNDI_PROP_VAL,
            TAG_INTERFACE,
            TAG_JNDI_NAME,
        };
        /**
         * Only provider URLs with this prefix are rewritten.
         */
        private static final String ORMI_PREFIX = "ormi://";
    }
    
    static {
        // Static initialisers run in text order, so DTD_RESOURCE_CLASS is set before the parsing
        // block below uses it.
        DTD_RESOURCE_CLASS = ServiceFactory.class;
    }
    
    static {
        Handler handler = null;
        SystemException startupException = null;
        
        try {
            handler = new Handler(DTD_SYSTEM_ID, DTD_RESOURCE_CLASS, DTD_RESOURCE_NAME);
            XmlParser.parse(handler, RESOURCE_NAME, null);
        } catch (XmlException exc) {
            // Only an XmlException is stored, so the class still initialises and getInstance
            // rethrows the error.
            startupException = new SystemException(exc);
        } finally {
            // Assigning in finally gives both final fields a value on every path. After a failure
            // the map holds whatever was read before the error, but getInstance throws before
            // consulting it.
            sm_startupException = startupException;
            sm_lookupInfoMap = (handler == null) ? null : handler.getLookupInfoMap();
            StrongReferences.add(ServiceFactory.class);
        }
    }
}
