package org.brilatia.ocl;

import org.brilatia.jdt.JDTSourceIntrospector;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

/**
 * Turns modified compilation units back into source.
 */
public final class CodeGenerationBeautifier {

    private CodeGenerationBeautifier() {
    }

    /**
     * Writes the recorded modifications of the given unit into the document
     * it was parsed from, formatted for Java 17 source.
     */
    public static void compilationUnitToSource(IDocument document,
            CompilationUnit unit) throws BadLocationException {
        // rewrite needs recordModifications to have been on before the changes, and the document
        // must hold the source the unit was parsed from.
        unit.rewrite(document, JDTSourceIntrospector.getCompilerOptions()).apply(document);
    }
}
