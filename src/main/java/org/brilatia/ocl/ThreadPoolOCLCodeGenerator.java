package org.brilatia.ocl;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

import tudresden.ocl.codegen.CodeFragment;

/**
 * {@link OCLCodeGenerator} that parses the OCL-expressions on a shared thread pool.
 */
public class ThreadPoolOCLCodeGenerator extends OCLCodeGenerator {


	/**
	 * Thread pool with twice as many threads as available processors,
	 * shared by all instances.
	 */
	private static ExecutorService executorService =
		Executors.newFixedThreadPool(2*Runtime.getRuntime().availableProcessors());

	/**
	 * If set, code-fragments are collected and only inserted
	 * when {@link #insertDeferedCode()} is called.
	 */
	private boolean deferedCodeInsertion = false;

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#OCLCodeGenerator(java.util.Collection, org.eclipse.jdt.core.IJavaProject)
	 */
	public ThreadPoolOCLCodeGenerator(Collection<File> sourceDirs,
			IJavaProject project) {
		super(sourceDirs, project);
	}

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#OCLCodeGenerator(java.util.Collection)
	 */
	public ThreadPoolOCLCodeGenerator(Collection<File> sourceDirs) {
		super(sourceDirs);
	}

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#OCLCodeGenerator(java.io.File, org.eclipse.jdt.core.IJavaProject)
	 */
	public ThreadPoolOCLCodeGenerator(File sourceDir, IJavaProject project) {
		super(sourceDir, project);
	}

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#OCLCodeGenerator(java.io.File)
	 */
	public ThreadPoolOCLCodeGenerator(File sourceDir) {
		super(sourceDir);
	}

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#OCLCodeGenerator(org.eclipse.jdt.core.IJavaProject)
	 */
	public ThreadPoolOCLCodeGenerator(IJavaProject project) throws JavaModelException {
		super(project);
	}

	/**
	 * @return the executorService that is shared by the {@link ThreadPoolOCLCodeGenerator}
	 */
	public static ExecutorService getExecutorService() {
		return executorService;
	}


	/**
	 * @param newExecutorService new a executorService that is shared by the {@link ThreadPoolOCLCodeGenerator}
	 */
	public static void setExecutorService(ExecutorService newExecutorService) {
		// Affects all instances from the next submit onward; futures already submitted stay with
		// the old pool.
		ThreadPoolOCLCodeGenerator.executorService = newExecutorService;
	}

	/**
	 * Used for the interface-compatibility
	 * @param type
	 * @see #parseType(TypeDeclaration, IProgressMonitor, boolean)
	 *
	 */

	@Override
	public void parseType(TypeDeclaration type, IProgressMonitor mon) {
		parseType(type, mon, isDeferedCodeInsertion());
	}

	/**
	 * Runs {@link OCLCodeGenerator#parseType(TypeDeclaration, IProgressMonitor)},
	 * which submits the OCL-parsing to the thread pool, and then waits
	 * for all of the submitted jobs via their {@link Future}s.
	 */
	public void parseType(TypeDeclaration type, IProgressMonitor mon, boolean deferedCodeInsertion) {
		System.err.println("DEBUG: parseType ocl='" + type.getName() + "'");
		long start = System.currentTimeMillis();
		// The argument holds for the jobs of this call; the instance's setting is restored below.
		boolean instanceSetting = isDeferedCodeInsertion();
		setDeferedCodeInsertion(deferedCodeInsertion);
		// The superclass walks the type and calls parseOCL, which here only submits jobs; parsing
		// may still be running when this returns.
		super.parseType(type, mon);

		// Wall time covers only the submission, before the jobs are awaited; the elapsed
		// milliseconds are printed as a Date since the epoch, for example 1500 ms prints as a time
		// 1.5 s after midnight of 1 January 1970, shown in local time.
		System.err.println("\t\t* PROFILING: parseType ocl='" + type.getName()
				+ "' - wall time = " + new Date(System.currentTimeMillis() - start));

		try {
			// Waits for every job submitted through this instance so far, not only those of this
			// type; the list is never cleared, so later calls wait on finished futures again. An
			// interruption or a failed job stops the waiting for the remaining futures.
			for (Future future: futures) {
				future.get();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// keeps the interruption visible to the caller
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		setDeferedCodeInsertion(instanceSetting);

		long end = System.currentTimeMillis();
		System.err.println("\t\t* PROFILING: parseType ocl='" + type.getName()
				+ "' time = " + new Date(end - start));

	}

	private LinkedList<Future> futures = new LinkedList<Future>();
	/**
	 * Submits the parsing of the OCL-expression to the thread pool; if the
	 * pool rejects it, the parsing runs in the calling thread.
	 * @param type
	 * @param method
	 * @param ocl
	 * @param style
	 * @param startPositionInOrigSource
	 */
	@Override
	protected void parseOCL(TypeDeclaration type, MethodDeclaration method,
			String ocl, ASSERTIONSTYLE style, int startPositionInOrigSource) {
		ParseOCLRunnable job = new ParseOCLRunnable(method, ocl, startPositionInOrigSource, style, type);
		try {
			// A shared pool can reject work once it has been shut down or replaced with a bounded
			// one; the job then runs here synchronously, so no OCL-expression is dropped.
			futures.add(getExecutorService().submit(job));
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
			job.run();
		}
	}

	/**
	 * Runs the parsing of one OCL-expression.
	 */
	protected class ParseOCLRunnable implements Runnable {
		private TypeDeclaration type;
		private MethodDeclaration method;
		private String ocl;
		private ASSERTIONSTYLE style;
		private int startPositionInOrigSource;

        public ParseOCLRunnable(MethodDeclaration method,
                String ocl, int startPositionInOrigSource, ASSERTIONSTYLE style,
                TypeDeclaration type) {
            super();
            this.method = method;
            this.ocl = ocl;
            this.startPositionInOrigSource = startPositionInOrigSource;
            this.style = style;
            this.type = type;
        }

        @Override
        public void run() {
            try {
                long start = System.currentTimeMillis();
                System.err.println("\t\t** DEBUG: ParseOCLRunnable ocl='" + ocl + "'");
                // Calls the superclass version explicitly, since calling parseOCL on the outer
                // instance would resubmit the job to the pool and never parse anything.
                ThreadPoolOCLCodeGenerator.super.parseOCL(type, method, ocl, style, startPositionInOrigSource);
                long end = System.currentTimeMillis();
                System.err.println("\t\t** PROFILING: ParseOCLRunnable ocl='" + ocl
                        + "' time = " + new Date(end - start));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }


	/**
	 * {@inheritDoc}
	 *
	 * In addition to the {@link OCLCodeGenerator}, we put all of the work to a {@link Runnable} for
	 * later code-insertion
	 *
	 */
	@Override
	protected void insertCodeFragments(TypeDeclaration type,
			MethodDeclaration method, String ocl, CodeFragment[] frags,
			ASSERTIONSTYLE myStyle) {
		// In deferred mode the fragments are only recorded and applied later by insertDeferedCode,
		// so pool threads do not modify the AST while other jobs still run.
		if (isDeferedCodeInsertion()) {
			InsertCodeFragmentsRunnable runnable = new InsertCodeFragmentsRunnable(
					type, method, ocl, frags, myStyle);
			// Parsing jobs run on several pool threads and may reach this point concurrently, so
			// additions to the shared list are serialized on the list itself.
			synchronized (deferedCodeToInsert) {
				deferedCodeToInsert.add(runnable);
			}
		} else {
			super.insertCodeFragments(type, method, ocl, frags, myStyle);
		}
	}

	protected void insertCodeFragments(TypeDeclaration type,
			MethodDeclaration method, String ocl, CodeFragment[] frags) {
		// Same as the overload with a style, but the style is read from getAssertionStyle when
		// this call is made rather than when the insertion runs.
		if (isDeferedCodeInsertion()) {
			InsertCodeFragmentsRunnable runnable = new InsertCodeFragmentsRunnable(
					type, method, ocl, frags, getAssertionStyle());
			synchronized (deferedCodeToInsert) {
				deferedCodeToInsert.add(runnable);
			}
		} else {
			super.insertCodeFragments(type, method, ocl, frags, getAssertionStyle());
		}
	}

	/**
	 * Inner-Class for putting OCL-code to the resulting Java-Code
	 * @see ThreadPoolOCLCodeGenerator
	 */
	protected class InsertCodeFragmentsRunnable implements Runnable {
		private TypeDeclaration type;
		private ASSERTIONSTYLE myStyle;
		private MethodDeclaration method;
		private String ocl;
		private CodeFragment[] frags;

		public ASSERTIONSTYLE getMyStyle() {
			return myStyle;
		}

		public void setMyStyle(ASSERTIONSTYLE myStyle) {
			this.myStyle = myStyle;
		}

		public InsertCodeFragmentsRunnable(TypeDeclaration type, MethodDeclaration method,
				String ocl, CodeFragment[] frags, ASSERTIONSTYLE style) {
			super();
			this.frags = frags;
			this.method = method;
			this.ocl = ocl;
			this.type = type;
			this.myStyle = style;
		}

		public CodeFragment[] getFrags() {
			return frags;
		}

		public void setFrags(CodeFragment[] frags) {
			this.frags = frags;
		}

		public MethodDeclaration getMethod() {
			return method;
		}

		public void setMethod(MethodDeclaration method) {
			this.method = method;
		}

		public String getOcl() {
			return ocl;
		}

		public void setOcl(String ocl) {
			this.ocl = ocl;
		}

		public TypeDeclaration getType() {
			return type;
		}

		public void setType(TypeDeclaration type) {
			this.type = type;
		}

		@Override
		public void run() {
			try {
				long start = System.currentTimeMillis();
				System.err.println("\t\t** DEBUG: ThreadPoolOCLCodeGenrator.InsertCodeFragmentsRunnable ocl='" + ocl + "'");
				// Calls the superclass version directly; calling the outer override would find
				// deferred mode still on and queue the fragments again instead of inserting them.
				ThreadPoolOCLCodeGenerator.super.insertCodeFragments(
						getType(), getMethod(), getOcl(), getFrags(), getMyStyle());
				long end = System.currentTimeMillis();
				System.err.println("\t\t** PROFILING: ThreadPoolOCLCodeGenrator.InsertCodeFragmentsRunnable ocl='" + ocl
						+ "' time = " + new Date(end - start));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * @return the deferedCodeInsertion
	 */
	public boolean isDeferedCodeInsertion() {
		return deferedCodeInsertion;
	}

	/**
	 * @param deferedCodeInsertion the deferedCodeInsertion to set
	 */
	public void setDeferedCodeInsertion(boolean deferedCodeInsertion) {
		this.deferedCodeInsertion = deferedCodeInsertion;
	}

	private Collection<InsertCodeFragmentsRunnable> deferedCodeToInsert =
		new LinkedList<InsertCodeFragmentsRunnable>();

	private IDocument lastSource;

	private CompilationUnit lastUnit;

	/**
	 * Runs the collected code-insertions and, with deferred insertion enabled,
	 * writes the last parsed compilation unit back to its document.
	 *
	 * @throws BadLocationException
	 */
	public void insertDeferedCode() throws BadLocationException {
		// Runs the insertions in the order they were collected, which follows job completion order
		// rather than source order. The list is cleared, so a second call inserts each only once.
		for (InsertCodeFragmentsRunnable code : deferedCodeToInsert) {
			code.run();
		}
		deferedCodeToInsert.clear();

		// Writing back the unit is only needed in deferred mode; otherwise parseSource has already
		// written it.
		if (isDeferedCodeInsertion()) {
			System.err.println("\t\t** DEBUG: ThreadPoolOclCodeGenerator.insertDeferedCode - turning compilation-lastUnit to lastSource again after code-insertion");
			// Only the unit from the most recent parseSource call is written back, so code
			// collected for earlier documents is not written to them here.
			CodeGenerationBeautifier.compilationUnitToSource(lastSource, lastUnit);
		}
	}

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#parseSource(org.eclipse.jface.text.IDocument, org.eclipse.jdt.core.ICompilationUnit)
	 */
	@Override
	public void parseSource(IDocument source, ICompilationUnit cunit)
			throws BadLocationException {

		CompilationUnit unit = parseSourceToCompilationUnit(source, cunit);

		// Remembered so that insertDeferedCode can write this unit back after the deferred
		// insertions.
		this.lastSource = source;
		this.lastUnit =  unit;

		// postpone, until the defered code-insertion has been done
		if (!isDeferedCodeInsertion())
			CodeGenerationBeautifier.compilationUnitToSource(source, unit);
	}

	/* (non-Javadoc)
	 * @see org.brilatia.ocl.OCLCodeGenerator#parseSource(org.eclipse.jface.text.IDocument)
	 */
	@Override
	public void parseSource(IDocument source) throws BadLocationException {

	    CompilationUnit unit = parseSourceToCompilationUnit(source, null);

		this.lastSource = source;
		this.lastUnit =  unit;

		// postpone, until the defered code-insertion has been done
		if (!isDeferedCodeInsertion())
			CodeGenerationBeautifier.compilationUnitToSource(source, unit);
	}
}
