/*
 * Shows progress while an import step runs, using a log area, a status label and two progress bars
 * stacked in one composite: an indeterminate bar while working and a full bar once the work ends.
 * Making the page visible calls startWork, which does nothing in this class, so the work comes
 * from an override, and its exceptions become error text on the page. complete moves the wizard on
 * to the next page, complete(boolean) stays and colours the status green or red, and error leaves
 * the page incomplete so the wizard cannot proceed. createControl must run before any of these,
 * since they use the widgets it builds.
 */
package pl.obdafen.osm.console.import_export.import_schema.wizard.wizard_pages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

import java.io.IOException;

import pl.com.quasavan.tools.Messages;
import pl.obdafen.osm.console.import_export.import_schema.EmptySchemaNameException;

/**
 * Strona wizarda przedstawiająca postęp wykonywania stron.
 * 
 */
public class WaitForDataPage extends WizardPage {

	private Composite progressBarComposite;
	private ProgressBar progressBarComplete;
	protected Label description;
	/**
	 * Decides which of the two progress bars is visible; a change to topControl shows only after
	 * progressBarComposite.layout() is called.
	 */
	private StackLayout layout;
	protected StyledText logArea;
	/**
	 * Colour currently set on the status label; this page owns it and disposes it when it is
	 * replaced or when the label is disposed.
	 */
	private Color resultColor;

	public WaitForDataPage(String pageName) {
		super(pageName);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, true));

		layout = new StackLayout();

		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		Label pageTitleLabel = new Label(composite, SWT.LEFT | SWT.SHADOW_IN);
		// SWT fonts are operating-system resources that must be disposed by hand, so the listener
		// ties the font's life to the label's.
		final Font titleFont = new Font(null, "Arial", 15, SWT.BOLD);
		pageTitleLabel.setFont(titleFont);
		pageTitleLabel.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				titleFont.dispose();
			}
		});
		pageTitleLabel.setText(Messages
				.getString("ImportExportWizard.ImportExportProgress"));

		pageTitleLabel.pack();
		// Tworzenie miejsca do wyświetlania logów.

		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 1;

		logArea = new StyledText(composite, SWT.MULTI | SWT.BORDER
				| SWT.H_SCROLL | SWT.V_SCROLL);
		logArea.setEditable(false);
		logArea.setLayoutData(gridData);

		// Progres
		gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;

		progressBarComposite = new Composite(composite, SWT.NONE);
		progressBarComposite.setLayoutData(gridData);
		progressBarComposite.setLayout(layout);

		ProgressBar progressBar = new ProgressBar(progressBarComposite, SWT.INDETERMINATE);
		progressBar.setMaximum(10);
		progressBar.setSelection(0);

		// The indeterminate bar is shown first, while work is pending.
		layout.topControl = progressBar;

		progressBarComplete = new ProgressBar(progressBarComposite, SWT.SMOOTH);
		progressBarComplete.setMaximum(10);
		progressBarComplete.setSelection(0);
		// The finished bar rests at 1 of 10 until a completion or error path sets it to 10 and
		// brings it to the top.
		progressBarComplete.setSelection(1);
		progressBarComplete.moveAbove(progressBar);

		description = new Label(composite, SWT.LEFT | SWT.WRAP | SWT.SHADOW_IN);
		description.setText(Messages.getString("ImportExportWizard.PreparingCommand"));

		setPageComplete(false);
		setControl(composite);
	}

	public void complete() {
		description.setSize(200, description.getSize().x);

		progressBarComplete.setSelection(10);
		layout.topControl = progressBarComplete;
		progressBarComposite.layout();

		setPageComplete(true);
		// Jumps straight to the next page, then refreshes the wizard buttons so they read the
		// completion state set just above.
		getWizard().getContainer().showPage(getNextPage());
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Ends the work but keeps the wizard on this page, colouring the status green on success and
	 * red on failure; the page is marked complete in both cases.
	 */
	void complete(boolean addedSuccessfully) {

		if (addedSuccessfully) {
			setResultColor(0, 150, 0);
			description.setText(Messages.getString("ImportExportWizard.SchemaAddedSuccessfully"));
		} else {
			setResultColor(150, 0, 0);
			description.setText(Messages.getString("ImportExportWizard.ErrorDuringImporting") );
		}

		progressBarComplete.setSelection(10);
		layout.topControl = progressBarComplete;
		progressBarComposite.layout();
		setPageComplete(true);
	}

	private void setResultColor(int red, int green, int blue) {
		// The new colour is applied before the old one is disposed, so the label never holds a
		// disposed colour. Only the first call registers the dispose listener, because the
		// listener reads the field and so frees whichever colour is current.
		Color old = resultColor;
		resultColor = new Color(null, red, green, blue);
		description.setForeground(resultColor);
		if (old != null) {
			old.dispose();
		} else {
			description.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (resultColor != null) {
						resultColor.dispose();
						resultColor = null;
					}
				}
			});
		}
	}

	public void error(String desc, String errorMsg) {
		setTitle(Messages.getString("Common.Error"));
		setDescription(desc);
		description.setText(Messages.getString("ImportSchemaWizard.ErrorDescription") + "\n" + errorMsg);
		description.setSize(300, description.getSize().x);
		progressBarComplete.setSelection(10);
		layout.topControl = progressBarComplete;
		progressBarComposite.layout();
		setPageComplete(false);
	}

	/**
	 * Does nothing here; an override runs the work, and setVisible reports any exception it
	 * throws.
	 */
	public void startWork() throws Exception {
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Work starts each time the page is shown, not when it is hidden.
		if (!visible)
			return;

		try {
			startWork();
        } catch ( EmptySchemaNameException e ) {
            setTitle(Messages.getString("Common.Error"));
            logArea.append( Messages.getString( "ImportSchemaWizard.SelectedSchemaHasEmptyName" ) + "\n");
    		progressBarComplete.setSelection(10);
    		layout.topControl = progressBarComplete;
    		progressBarComposite.layout();
    		setPageComplete(false);
	    } catch (IOException e) {
			System.out.println("handled IOException");
			setTitle(Messages.getString("Common.Error"));
			setDescription("Nie wybrano pliku ze schematem lub plik nie istnieje");
			description.setText("Wybierz plik ze schematem.");
			progressBarComplete.setSelection(10);
			layout.topControl = progressBarComplete;
			progressBarComposite.layout();
			setPageComplete(false);
		} catch (Exception e) {
			// Any other failure goes to error, which appends the exception's text to the status
			// label.
			error(Messages.getString("ImportExportWizard.ErrorDuringImporting"), e.toString());
		}
	}

}
