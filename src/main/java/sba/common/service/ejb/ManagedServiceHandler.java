package sba.common.service.ejb;

import java.lang.reflect.Method;

import sba.common.exc.ApplicationException;
import sba.common.resource.ServiceContext;
import sba.common.service.DataIteratorsManager;
import sba.common.service.ServiceHandler;

/**
 * Service Handler that uses an Enterprise Java Bean Service Context.
 * 
 *
 */
final class ManagedServiceHandler extends ServiceHandler {
	// ===========================================================================
	//

	/**
	 * Construct from Constructor parameter Types and Args
	 * 
	 * @throws ApplicationException
	 *             if Constructor invocation throws this Exception
	 * 
	 * @see ServiceHandler#init(Class,Object[])
	 */
	protected ManagedServiceHandler(Class serviceInterfaceClass, Object[] initArgs, EjbBean ejbBean) throws ApplicationException {
		// The bean is stored before the generic init, since every hook below dereferences
		// m_ejbBean.
		init(ejbBean);
		init(serviceInterfaceClass, initArgs);
	}

	/**
	 * Open {@linkplain ServiceContext#_openServiceContext(SessionContext) ejb
	 * service context}
	 * 
	 * @see ServiceHandler#openServiceContext(Method)
	 */
	protected void openServiceContext(Method method) {
		// The service context is opened from the bean's session context, not from anything held by
		// the handler.
		ServiceContext._openServiceContext(m_ejbBean.getSessionContext());
	}

	/*
	 * @see ServiceHandler#closeServiceContext(boolean)
	 */
	protected void closeServiceContext(boolean raisedSysExc) {
		ServiceContext._closeServiceContext(raisedSysExc);
	}

	/*
	 * @see ServiceHandler#getDataIteratorsManager(boolean)
	 */
	protected DataIteratorsManager getDataIteratorsManager(boolean create) {
		// Iterators are kept by the bean, so they outlive a single handler call.
		return m_ejbBean.getDataIteratorsManager(create);
	}

	// ===========================================================================
	//

	void init(EjbBean ejbBean) {
		// m_ejbBean is transient: a deserialized handler has it null until init(EjbBean) is called
		// again.
		m_ejbBean = ejbBean;
	}

	// ===========================================================================
	//

	private transient EjbBean m_ejbBean;
}
