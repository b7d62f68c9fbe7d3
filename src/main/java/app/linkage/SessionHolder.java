package app.linkage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// What one run of the client has started: its threads and its bindings onto the game. App makes it at its
// start (SessionHolder.session is the running one); the unload (ShutdownThread) takes it down step by step.
public class SessionHolder {

	public static SessionHolder session;

	private final List<Thread> threads = new CopyOnWriteArrayList<>();

	SessionHolder() {
		session = this;
	}

	// starts one of the client's threads and keeps it until the unload
	void start(Thread thread) {
		threads.add(thread);
		thread.start();
	}

	// builds the client's bindings onto the game; each keeps itself in ClassCache.cache
	void bindAll() {
		new CallSiteBootstrap2();
		new CallSiteDispatcher();
		new CallSiteLinker4();
		new CallSiteLinker6();
		new DynamicInvoker2();
		new DynamicLinker();
		new DynamicLinker10();
		new DynamicLinker11();
		new DynamicLinker3();
		new DynamicLinker4();
		new DynamicLinker6();
		new DynamicLinker9();
		new FieldMethodLinker();
		new FilteredListInvoker();
		new FloatFieldAccessor();
		new FloatLinkage();
		new IndyDoubleAccessor();
		new IndyLinker2();
		new LinkedAccessor();
		new LinkedInvoker3();
		new LinkedInvoker4();
		new Linker();
		new MemberLinker();
		new MethodBridge();
		new MethodBridge2();
		new MethodLinker2();
		new MouseBuffers();
		new ReflectiveLinker5();
		new SymbolLinker();
		new SymbolicLinker();
	}

	// asks the session's threads to stop
	void shutdown() {
		for (Thread thread : threads) {
			thread.interrupt();
		}
	}

	void saveAll() {
		App.instance.saveConfig();
	}

	// empties what the client keeps per host object
	void clearAll() {
		App.instance.getCache().clear();
	}

	// the session's threads no longer hold on to the client's class loader
	void clearLoader(ClassLoader loader) {
		for (Thread thread : threads) {
			if (thread.getContextClassLoader() == loader) {
				thread.setContextClassLoader(null);
			}
		}
	}

	void flushAll() {
		System.out.flush();
		System.err.flush();
	}

	// forgets the client's threads that have ended
	void clearLoaderSet(ClassLoader loader) {
		threads.removeIf(thread -> !thread.isAlive() && thread.getClass().getClassLoader() == loader);
	}

	// waits for the session's threads to end
	void finishAll() {
		for (Thread thread : threads) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// forgets the threads that still run
	void clearCaches() {
		threads.clear();
	}
}
