package dk.jaldedex.common.activities;

/**
 * Photos: the social screen on photo.xml (raw photo_data). The photo rows of the drawer and the
 * home screen start it with the extra social.xml = "photo.xml", which SocialActivity reads.
 */
public class PhotoActivity extends SocialActivity {
}
