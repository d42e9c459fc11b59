/*
 * Shows a modal dialog where the user picks which of ten zone locks to send, separately for a
 * persistent set and a temporary set, and returns each choice as a bit mask. Each set has its own
 * enabling check box and a group of ten check boxes: nine numbered zones plus a tamper entry at
 * index 0. Both sets share one OK button. open builds the widgets and blocks until the shell is
 * disposed. OK packs the selections into value and valueTMP and sets isOk before disposing.
 * Callers should read the getters only after open returns true, because Close leaves the earlier
 * field values in place.
 */
package pl.com.quasavan.visual.device.lx;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import pl.com.quasavan.tools.DialogUtility;
import pl.com.quasavan.tools.Messages;

public class LXInputLocksDialog extends Dialog
{
    private Shell shell;
    /**
     * Bit i is set when buttons[i] was checked at OK: bit 0 is the tamper lock, and bits 1 to 9
     * are the numbered zones.
     */
    private int value;
    private int valueTMP;
    /**
     * Index 0 is the tamper check box and indices 1 to 9 are the zones with the same number; every
     * listener loop relies on all ten being created.
     */
    private Button[] buttons;
    private Button[] buttonsTmp;
    /**
     * Reset to false on each open, so only the OK handler can make open return true.
     */
    private boolean isOk = false;
    private boolean sendLocks;
    private boolean sendLocksTmp = false;
    private Group locks;
    private Group locksTmp;
    private Button buttonSend;
    private Button sendUnlock;
    private Button sendUnlockTmp;

    public LXInputLocksDialog(Shell shell)
    {
        super(shell);
        sendLocks = false;
    }

    public boolean open()
    {

        Shell parent = getParent();
        isOk = false;

        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.BORDER);
        shell.setText(Messages.getString("LXZoneLocksDialog.Title"));

        GridLayout gl = new GridLayout(1, true);
        gl.marginLeft = 5;
        gl.marginRight = 5;
        gl.marginBottom = 5;
        gl.marginTop = 5;
        shell.setLayout(gl);

        sendUnlock = new Button(shell, SWT.CHECK);
        sendUnlock.setText(Messages.getString("PXStatusDialog.LocksPersistent"));
        sendUnlock.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                // Toggling the persistent check box enables or disables its group and all ten
                // boxes but keeps their check states. So value still includes boxes that were
                // checked before the set was turned off, and callers should consult isSendLocks.
                locks.setEnabled(sendUnlock.getSelection());
                for(int i = 0; i < 10; i++)
                    buttons[i].setEnabled(sendUnlock.getSelection());
                // OK is enabled only while at least one of the two sets is switched on, so after
                // OK at least one of sendLocks and sendLocksTmp is true.
                buttonSend.setEnabled(sendUnlockTmp.getSelection() || sendUnlock.getSelection());
            }
        });

        GridData gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.verticalSpan = 3;
        gd.widthHint = 200;
        locks = new Group(shell, SWT.FILL);
        locks.setLayout(new GridLayout(2, false));
        locks.setText(Messages.getString("PXStatusDialog.Locks"));
        locks.setLayoutData(gd);
        locks.setEnabled(false);

        gd = new GridData();
        gd.horizontalAlignment = SWT.BEGINNING;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = 240;

        buttons = new Button[10];
        // Zones 1 to 9 are created first and the tamper box last, so in the two-column grid the
        // tamper entry follows zone 9; the label's {0} placeholder receives the zone number.
        for(int i = 1; i < buttons.length; i++)
        {
            buttons[i] = new Button(locks, SWT.CHECK | SWT.LEFT);
            buttons[i].setText(Messages.getString("LXZoneLocksDialog.ZoneLock").replaceAll("\\{0}", String.valueOf(i)));
            buttons[i].setEnabled(false);
            buttons[i].setLayoutData(gd);
        }
        buttons[0] = new Button(locks, SWT.CHECK);
        buttons[0].setText(Messages.getString("LXZoneLocksDialog.ZoneTamperLock"));
        buttons[0].setEnabled(false);
        buttons[0].setLayoutData(gd);

        sendUnlockTmp = new Button(shell, SWT.CHECK);
        sendUnlockTmp.setText(Messages.getString("PXStatusDialog.LocksTemporal"));
        sendUnlockTmp.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                // Same enabling rule as the persistent set, applied to the temporary group and its
                // boxes.
                locksTmp.setEnabled(sendUnlockTmp.getSelection());
                for(int i = 0; i < 10; i++)
                    buttonsTmp[i].setEnabled(sendUnlockTmp.getSelection());
                buttonSend.setEnabled(sendUnlockTmp.getSelection() || sendUnlock.getSelection());
            }
        });

        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.verticalSpan = 3;
        gd.widthHint = 200;
        locksTmp = new Group(shell, SWT.FILL);
        locksTmp.setLayout(new GridLayout(2, false));
        locksTmp.setText(Messages.getString("PXStatusDialog.LocksTMP"));
        locksTmp.setLayoutData(gd);
        locksTmp.setEnabled(false);

        gd = new GridData();
        gd.horizontalAlignment = SWT.BEGINNING;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = 240;

        buttonsTmp = new Button[10];
        for(int i = 1; i < buttonsTmp.length; i++)
        {
            buttonsTmp[i] = new Button(locksTmp, SWT.CHECK);
            buttonsTmp[i].setText(Messages.getString("LXZoneLocksDialog.ZoneUnlock").replaceAll("\\{0}", String.valueOf(i)));
            buttonsTmp[i].setEnabled(false);
            buttonsTmp[i].setLayoutData(gd);
        }
        buttonsTmp[0] = new Button(locksTmp, SWT.CHECK);
        buttonsTmp[0].setText(Messages.getString("LXZoneLocksDialog.ZoneTamperUnlock"));
        buttonsTmp[0].setEnabled(false);
        buttonsTmp[0].setLayoutData(gd);

        Composite c = new Composite(shell, SWT.NONE);
        c.setLayout(new GridLayout(2, true));
        gd = new GridData();
        gd.horizontalAlignment = SWT.FILL;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalSpan = 2;
        gd.widthHint = 300;
        c.setLayoutData(gd);
        gd = new GridData();
        gd.horizontalAlignment = GridData.CENTER;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = 80;
        buttonSend = new Button(c, SWT.PUSH);
        buttonSend.setText(Messages.getString("Common.OK"));
        buttonSend.setEnabled(false);
        buttonSend.setLayoutData(gd);
        buttonSend.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                sendLocks = sendUnlock.getSelection();
                sendLocksTmp = sendUnlockTmp.getSelection();
                // Both masks are rebuilt from scratch; for example, zones 1 and 3 plus tamper
                // checked give 1<<0 | 1<<1 | 1<<3 = 11.
                value = valueTMP = 0;
                for(int i = 0; i < 10; i++)
                {
                    if(buttons[i].getSelection()) value |= 1 << i;
                }
                for(int i = 0; i < 10; i++)
                {
                    if(buttonsTmp[i].getSelection()) valueTMP |= 1 << i;
                }
                // isOk must be set before dispose, because dispose ends the dispatch loop in open,
                // which then returns isOk.
                isOk = true;
                shell.dispose();
            }
        });

        gd = new GridData();
        gd.horizontalAlignment = GridData.CENTER;
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.widthHint = 80;
        Button buttonCancel = new Button(c, SWT.PUSH);
        buttonCancel.setText(Messages.getString("Common.Close"));
        buttonCancel.setLayoutData(gd);
        buttonCancel.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event event)
            {
                shell.dispose();
            }
        });

        shell.addListener(SWT.Traverse, new Listener()
        {
            public void handleEvent(Event event)
            {
                // Escape would otherwise close the shell; cancelling the traversal stops that key
                // from dismissing the dialog.
                if(event.detail == SWT.TRAVERSE_ESCAPE)
                {
                    event.doit = false;
                }
            }
        });

        shell.pack();

        Point location = DialogUtility.calculateDialogWindowLocation(shell, parent);

        shell.setLocation(location);
        shell.open();

        // Blocks here, processing UI events, until OK or Close disposes the shell.
        DialogUtility.runReadAndDispatchLoopUntilShellIsDisposed(shell);

        return isOk;
    }

    /**
     * Persistent-lock mask from the last OK press; a cancelled open does not change it.
     */
    public int getValue()
    {
        return value;
    }

    /**
     * Temporary-lock mask, built the same way from the temporary check boxes.
     */
    public int getValueTmp()
    {
        return valueTMP;
    }

    /**
     * Whether the persistent set was switched on at OK; the mask returned by getValue is filled
     * regardless.
     */
    public boolean isSendLocks()
    {
        return sendLocks;
    }

    public boolean isSendLocksTmp()
    {
        return sendLocksTmp;
    }

}
