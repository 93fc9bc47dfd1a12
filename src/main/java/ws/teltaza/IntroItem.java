/*
 * Holds the image, title and description resource ids of one intro page, with value equality over
 * all three; the (0, 0, 0) instance marks the ad page.
 */
package ws.teltaza;

class IntroItem {
    final int imageRes;
    final int titleRes;
    final int descriptionRes;

    public IntroItem(int imageRes, int titleRes, int descriptionRes) {
        this.imageRes = imageRes;
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof IntroItem) {
            IntroItem introItem = (IntroItem) object;

            return this.imageRes == introItem.imageRes &&
                    this.titleRes == introItem.titleRes &&
                    this.descriptionRes == introItem.descriptionRes;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal items hash alike.
        int result = imageRes;
        result = 31 * result + titleRes;
        result = 31 * result + descriptionRes;
        return result;
    }
}
