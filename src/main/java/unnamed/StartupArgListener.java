package unnamed;

import com.exe4j.Controller.StartupListener;

final class StartupArgListener implements StartupListener {

    private RecorderWindow owner;

    StartupArgListener(RecorderWindow owner) {
        this.owner = owner;
    }

    public final void startupPerformed(String args) {
        String path = args.replaceAll("(^\")|(\"$)", "");
        owner.importLicenseFile(path);
    }
}
