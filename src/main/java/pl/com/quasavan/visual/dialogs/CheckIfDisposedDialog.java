package pl.com.quasavan.visual.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Dziedzicz to okno o okna, które przechowywać będą referencje do innych
 * dialogów. Tylko to okno modyfikuje te referencje.
 * 
 */
public abstract class CheckIfDisposedDialog extends Dialog {

	/** Ukryte okno. */
	protected Shell shell;
	
	/** Czy został odalony? */
	private boolean wasDisposed = false;

	/**
	 * Konstruktor.
	 * 
	 * @param shell
	 *            Referencja do okna nadrzędnego.
	 */
	public CheckIfDisposedDialog (Shell shell) {
		super(shell);
		// The hidden shell is created at construction, so each instance owns exactly one.
		addListener(shell);
	}

	/**
	 * Konstruktor.
	 * 
	 * @param shell
	 *            Referencja do okna nadrzędnego.
	 * @param style
	 *            Polityka stylu okna.
	 */
	public CheckIfDisposedDialog (Shell shell, int style) {
		super(shell, style);
		addListener(shell);
	}

	/**
	 * Dodaje listener dla okna i referencję do okna.
	 * 
	 * @param parent
	 *            Referencja do okna nadrzędnego.
	 */
	private void addListener (Shell parent) {
		// Subclasses build on this shell instead of creating their own, and the dispose listener
		// tracks its lifetime.
		this.shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL);
		shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed (DisposeEvent disposeEvent) {
				// Never reset. Once the shell is disposed, this instance keeps reporting true.
				wasDisposed = true;
			}
		});
	}

	/**
	 * Zwraca czy okno zostało odalone.
	 * 
	 * @return Prawda lub fałsz.
	 */
	public boolean wasDisposed () {
		return wasDisposed;
	}

}
