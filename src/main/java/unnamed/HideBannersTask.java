package unnamed;

final class HideBannersTask implements Runnable {

    private RecorderWindow owner;

    HideBannersTask(RecorderWindow owner) {
        this.owner = owner;
    }

    public final void run() {
        if (owner.warningBanner != null)
            owner.warningBanner.setVisible(false);
        if (owner.infoBanner != null)
            owner.infoBanner.setVisible(false);
    }
}
