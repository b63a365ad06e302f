// Stand-in: plain ad wrapper; shows no ad, only starts and ends the MIDlet.
public class VSERV_BCI_CLASS_000 {
    private final Street street;

    public VSERV_BCI_CLASS_000(Street street) {
        this.street = street;
    }

    public void showAtStart() {
        street.VSERV_BCI_orgApp_Start_000();
        street.VSERV_BCI_orgApp_Start_001();
    }

    public void showAtEnd() {
        street.destroyApp(true);
        street.notifyDestroyed();
    }
}
