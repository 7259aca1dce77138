/*
 * Shows, downloads and uploads user pictures. A value without "http" is a server file id:
 * createURL turns it into a link, which is fetched through a Picasso whose OkHttp client presents
 * client.p12 and trusts server.crt. A value containing "http" goes through a second Picasso with
 * default TLS. Both Picasso instances are static and built on first use, each with a
 * 30,000,000-byte disk cache in its own folder. An upload runs ImageConverter to shrink the image
 * to a PNG file, uploads it as a BaasFile, writes the new id into the current user's public scope,
 * saves the user, and only then calls the onUploadPicture delegate.
 */
package velrotra.bigdream.com.velrotra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.baasbox.android.BaasACL;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.baasbox.android.Grant;
import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import velrotra.bigdream.com.velrotra.StorageHelper.BUser;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public class UploadPhotoHelper {

    /**
     * Shared by all instances and threads; only the synchronized getsPicasso reads or sets it.
     */
    private static Picasso sPicasso;
    /**
     * Same lazy pattern for plain http URLs, handled only by the synchronized getsPicasso_normal.
     */
    private static Picasso sPicasso_normal;

    /**
     * Set by upload and read later inside the BaasBox callbacks in uploadPicture, so it must still
     * be valid when the upload and save finish.
     */
    private onUploadPicture mDelegate = null;
    private Context mContext;

    /**
     * Set by upload. TYPE_PROFILE and TYPE_ALBUM choose where the new id is stored. Any other
     * value leaves the scope unchanged, but the user is still saved and success is reported.
     */
    private int mType;
    private Uri mUri;

    /**
     * TYPE_PROFILE overwrites the public profile image id; TYPE_ALBUM puts the id at the front of
     * the public photos list.
     */
    public static final int TYPE_PROFILE = 1;
    public static final int TYPE_ALBUM = 2;

    public UploadPhotoHelper(Context c) {
        mContext = c;
    }

    public interface onUploadPicture {
        /**
         * success is true only after both the file upload and the user save succeed. In that case
         * id is the new server file id; otherwise it is null.
         */
        void onPictureUploaded(boolean success, String id);
    }

    public interface onGettingPicture {
        /**
         * getPicture passes null here when id is null or the download throws IOException.
         */
        void onPictureDownloaded(Bitmap bitmap);
    }

    public static String createURL(Context c, String id){

        String link = "https://" + c.getString(R.string.app_ip) + ":" + c.getString(R.string.app_port) + "/file/" +
                id + "?download=true&X-BB-SESSION=" + BaasUser.current().getToken() +
                "&X-BAASBOX-APPCODE=" + c.getString(R.string.app_code);
        return link;
    }

    /**
     * The download runs in an AsyncTask, and the callback is invoked on that worker thread, not
     * the main thread, so it must not touch views directly.
     */
    public void getPicture(final String id, final onGettingPicture callback) throws IOException {

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                callback.onPictureDownloaded(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                callback.onPictureDownloaded(null);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        new AsyncTask< Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                Bitmap my_btmp = null;
                float density = mContext.getResources().getDisplayMetrics().density;
                int dpd = mContext.getResources().getDisplayMetrics().densityDpi;
                int pixels;
                // Picks a square size from the screen density bucket, e.g. DENSITY_HIGH gives
                // 96×96. XXHIGH and XXXHIGH both give 192. Any other bucket, such as tv or 420
                // dpi, falls back to 64.
                switch (dpd) {
                    case DisplayMetrics.DENSITY_LOW:
                        pixels = 48;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        pixels = 64;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        pixels = 96;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        pixels = 128;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        pixels = 192;
                        break;
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        pixels = 192;
                        break;
                    default:
                        pixels = 64;
                        break;
                }


                try {
                    if (id != null && !(id.contains("http"))) {

                        String link = createURL(mContext, id);

                        // The blocking get() is allowed here only because this runs off the main
                        // thread. centerCrop fills the whole square by trimming the longer side.
                        my_btmp = getsPicasso(mContext)
                                .load(link).resize(pixels, pixels).centerCrop().get();
                    } else if (id != null && id.contains("http")) {
                        my_btmp = getsPicasso_normal(mContext)
                                .load(id).resize(pixels, pixels).centerCrop().get();

                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Also reached after a caught IOException or with a null id, in which case the
                // callback gets null.
                callback.onPictureDownloaded(my_btmp);
                return null;
            }
        }.execute();

    }

    /**
     * Loads asynchronously and must be called on the main thread, as Picasso's into() requires. A
     * server id shows placeholder_image while loading, an http URL shows hugh, and a null id sets
     * hugh at once.
     */
    public void setPicture(String id, ImageView ima){
        if (id != null && !(id.contains("http"))) {

            String link = createURL(mContext, id);
            getsPicasso(mContext)
                    .load(link)
                    .placeholder(R.drawable.placeholder_image)
                    .into(ima);
        }
        else if (id != null && id.contains("http")){
            getsPicasso_normal(mContext)
                    .load(id)
                    .placeholder(R.drawable.hugh)
                    .into( ima);
        }
        else{
            ima.setImageDrawable(ContextCompat.getDrawable(mContext,
                    R.drawable.hugh));
        }
    }

    /**
     * Uses the same three-way choice as setPicture, applied to the user's public profile image,
     * with hugh as the placeholder in every case. A BaasException raised inside the block is
     * printed and skips the remaining steps, including the border colour.
     */
    public void setProfilePicture(BaasUser user, CircleImageView ima){

        try {
            VisibleByAnonymousUsers anonymousUser = Utils.anonymousUsers(user);

            String id = anonymousUser.getProfileimage();
            if (id != null && !(id.contains("http"))) {

                String link = createURL(mContext, id);
                getsPicasso(mContext)
                        .load(link)
                        .placeholder(R.drawable.hugh)
                        .into(ima);
            } else if (id != null && id.contains("http")) {
                getsPicasso_normal(mContext)
                        .load(id)
                        .placeholder(R.drawable.hugh)
                        .into(ima);

            } else {
                ima.setImageDrawable(ContextCompat.getDrawable(mContext,
                        R.drawable.hugh));
            }

            // The border marks sex: colorAccent for female, colorPrimary for anyone else.
            if (anonymousUser.isFemale()) {
                ima.setBorderColor(ContextCompat.getColor(mContext, R.color.colorAccent));
            }else {
                ima.setBorderColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
            }

        } catch (BaasException e) {
            e.printStackTrace();
        }

    }

    /**
     * Variant for a StorageHelper BUser that reads getPhoto_url instead of the BaasBox scope.
     * Nothing here throws a checked exception, so there is no catch.
     */
    public void setProfilePicture(BUser user, CircleImageView ima){
        String id = user.getPhoto_url();
        if (id != null && !(id.contains("http"))) {

            String link = createURL(mContext, id);
            getsPicasso(mContext)
                    .load(link)
                    .placeholder(R.drawable.hugh)
                    .into(ima);
        } else if (id != null && id.contains("http")) {
            getsPicasso_normal(mContext)
                    .load(id)
                    .placeholder(R.drawable.hugh)
                    .into(ima);

        } else {
            ima.setImageDrawable(ContextCompat.getDrawable(mContext,
                    R.drawable.hugh));
        }

        if (user.isFemale()) {
            ima.setBorderColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        }else {
            ima.setBorderColor(ContextCompat.getColor(mContext, R.color.colorPrimary));
        }

    }


    /**
     * Built once, on first call. server.crt is added to the client.p12 store, and tmf.init uses
     * that store, so the server certificate and the store's entries are trusted. If any step
     * throws, this returns null; the next call retries because sPicasso stays null. Synchronized,
     * as getPicture's background task and setPicture on the main thread may ask at the same time.
     */
    private static synchronized Picasso getsPicasso(Context c) {

        if(sPicasso == null) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Both server.crt and client.p12 come from the app's assets, so a missing asset
                // throws IOException here.
                InputStream caInput = c.getAssets().open("server.crt");
                Certificate ca = cf.generateCertificate(caInput);

                // Create a SSLContext with the certificate that uses tmf (TrustManager)
                final SSLContext sslContext = SSLContext.getInstance("TLS");

                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(c.getAssets().open("client.p12"),"CLIENT_CERT_PASSWORD".toCharArray());
                // The server certificate has to be in the store before tmf.init below, because the
                // trust managers are built from the store's contents at that moment.
                keyStore.setCertificateEntry("ca", ca);
                // The key managers supply the client certificate and private key from client.p12,
                // letting the server identify this app during the TLS handshake.
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, "CLIENT_CERT_PASSWORD".toCharArray());
                KeyManager[] keyManagers = kmf.getKeyManagers();


                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                // The null third argument lets the provider use its default SecureRandom.
                sslContext.init(keyManagers, tmf.getTrustManagers(), null);

                Picasso.Builder builder = new Picasso.Builder(c);

                OkHttpClient okHttpClient = new OkHttpClient();
                okHttpClient.setSslSocketFactory(sslContext.getSocketFactory());
                // The connection is accepted only when the requested host equals app_ip, the same
                // host that createURL builds links for. Links to any other host fail on this
                // client.
                okHttpClient.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        return s.equals(c.getString(R.string.app_ip));
                    }
                });


                // Holds at most 30,000,000 bytes under files/cache/. getsPicasso_normal uses a
                // different folder, because two OkHttp caches must not share one directory.
                File cachePath = new File(c.getFilesDir() + "/cache/");
                Cache cache = new Cache(cachePath, 30 * 1000 * 1000);
                okHttpClient.setCache(cache);

                OkHttpDownloader okHttpDownloader = new OkHttpDownloader(okHttpClient);
                builder.downloader(okHttpDownloader);
                sPicasso = builder.build();
            } catch (
                    KeyManagementException
                            | IOException
                            | CertificateException
                            | NoSuchAlgorithmException
                            | KeyStoreException
                            | UnrecoverableKeyException e) {
                e.printStackTrace();
            }


        }

        return sPicasso;
    }

    private static synchronized Picasso getsPicasso_normal(Context c) {

        // No client certificate and no custom hostname check here, so http URLs on any host use
        // the platform's default TLS trust.
        if(sPicasso_normal == null) {

            Picasso.Builder builder = new Picasso.Builder(c);

            OkHttpClient okHttpClient = new OkHttpClient();
            File cachePath = new File(c.getFilesDir() + "/conversation-exchange/");
            Cache cache = new Cache(cachePath, 30 * 1000 * 1000);
            okHttpClient.setCache(cache);

            OkHttpDownloader okHttpDownloader = new OkHttpDownloader(okHttpClient);
            builder.downloader(okHttpDownloader);
            sPicasso_normal = builder.build();
        }


        return sPicasso_normal;
    }

    /**
     * Returns at once; the outcome arrives later through delegate. Calling again on the same
     * helper before the first delegate call replaces mType and mDelegate, so the first upload
     * would be stored and reported with the second call's settings.
     */
    public void upload(Uri uri, int type, onUploadPicture delegate){

        mUri = uri;
        mDelegate = delegate;
        mType = type;
        reducePicture();
    }

    private void reducePicture(){
        // processFinish runs on the main thread once the reduced PNG is written. The copy, not the
        // original Uri, is what gets uploaded.
        new ImageConverter(mContext, mUri, new ImageConverter.AsyncResponse() {
            @Override
            public void processFinish(File output) {
                try {
                    uploadPicture(output);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                }
            }
        }).execute();
    }

    private void uploadPicture(final File f) throws FileNotFoundException{
        InputStream in = mContext.getContentResolver().openInputStream(Uri.fromFile(f));
        JsonObject attachedData = new JsonObject();
        // Attaches the uploader's user name to the file as its data.
        attachedData.put("user",BaasUser.current().getName());
        final BaasFile file = new BaasFile(attachedData);
        // The ACL grants READ to the role named anonymous.
        final BaasACL acl = BaasACL.builder().roles(Grant.READ, "anonymous").build();
        file.upload(acl, in, new BaasHandler<BaasFile>() {
                    @Override
                    public void handle(BaasResult<BaasFile> res) {
                        if (res.isSuccess()) {
                            try {

                                final String id = res.get().getId();

                                //Depending on the type the picture will be saved in the different places.
                                final BaasUser user = BaasUser.current();

                                switch(mType){
                                    case TYPE_PROFILE:
                                        // Overwrites the previous profile image id; nothing here
                                        // deletes the old file on the server.
                                        user.getScope(BaasUser.Scope.PUBLIC).put(Constants.public_image,id);
                                        break;

                                    case TYPE_ALBUM:
                                        // Starts from the current photos, e.g. [b, a], and after
                                        // add(0, id) stores [id, b, a], newest first. A user with
                                        // no photos starts from an empty list.
                                        VisibleByAnonymousUsers vba = Utils.anonymousUsers(BaasUser.current());
                                        List<String> photos = vba.getPhotos();
                                        if (photos == null) {
                                            photos = new ArrayList<>();
                                        }
                                        photos.add(0, id);
                                        user.getScope(BaasUser.Scope.PUBLIC).put(Constants.public_photos, JsonArray.of(photos.toArray()));

                                        break;
                                }

                                // Sends the changed public scope to the server. If this save
                                // fails, the uploaded file stays but the delegate gets false and
                                // null.
                                user.save(new BaasHandler<BaasUser>() {
                                    @Override
                                    public void handle(BaasResult<BaasUser> res) {
                                        if (res.isSuccess()) {
                                            mDelegate.onPictureUploaded(true, id);
                                        } else {
                                            mDelegate.onPictureUploaded(false, null);
                                        }
                                    }
                                    });

                            } catch (BaasException e) {
                                // Raised by res.get() or Utils.anonymousUsers, and reported to the
                                // delegate as a failed upload.
                                e.printStackTrace();
                                mDelegate.onPictureUploaded(false, null);
                            }
                        }
                        else
                            mDelegate.onPictureUploaded(false, null);
                    }
                });


    }
}
