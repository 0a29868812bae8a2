// Stand-in for the house-ad banner service the game shows in its root panel. The real service is
// outside code that is not available here; this stand-in shows nothing and only records hide().
package houseads;

public class HouseAd {
    public boolean shown = true;

    public void hide() {
        shown = false;
    }
}
