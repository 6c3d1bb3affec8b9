// Stand-in for camera-camera2 and the camera device: one back camera whose still captures are the JPEG file named by the system property "camera.frame".
package androidx.camera.camera2;

import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.util.Size;
import android.view.Surface;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.*;
import androidx.camera.core.impl.utils.ExifData;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class Camera2Config {
    private Camera2Config() {}

    public static final class DefaultProvider implements CameraXConfig.Provider {
        @Override public CameraXConfig getCameraXConfig() { return defaultConfig(); }
    }

    public static CameraXConfig defaultConfig() {
        // Camera2Config's own defaultConfig installs factories that reach the device's cameras
        // through Camera2. Here each provider ignores its arguments and returns the fixed classes
        // below, so only camera "0" exists and every suggested stream spec is 1280×960.
        return new CameraXConfig.Builder()
                .setCameraFactoryProvider((c, t, l, r, x, s) -> new Factory())
                .setDeviceSurfaceManagerProvider((c, m, ids) -> new SurfaceManager())
                .setUseCaseConfigFactoryProvider(c -> (type, mode) -> useCaseDefaults(type))
                .build();
    }

    static final Size SIZE = new Size(1280, 960);
    static Reader reader;

    static Config useCaseDefaults(UseCaseConfigFactory.CaptureType type) {
        MutableOptionsBundle b = MutableOptionsBundle.create();
        b.insertOption(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, (SessionConfig.OptionUnpacker) (s, c, builder) -> {});
        b.insertOption(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, (CaptureConfig.OptionUnpacker) (c, builder) -> {});
        b.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.defaultEmptySessionConfig());
        b.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, new CaptureConfig.Builder().build());
        if (type == UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE) {
            b.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER,
                    (androidx.camera.core.ImageReaderProxyProvider) (w, h, f, max, usage) -> reader = new Reader(w, h, f, max));
        }
        return OptionsBundle.from(b);
    }

    static final class Factory implements CameraFactory {
        private final Device device = new Device();
        @Override public CameraInternal getCamera(String id) { return device; }
        @Override public Set<String> getAvailableCameraIds() { return Collections.singleton("0"); }
        @Override public CameraCoordinator getCameraCoordinator() { return new Coordinator(); }
        @Override public Object getCameraManager() { return null; }
        @Override public Observable<List<androidx.camera.core.CameraIdentifier>> getCameraPresenceSource() {
            return ConstantObservable.withValue(Collections.singletonList(androidx.camera.core.CameraIdentifier.create("0", null, null)));
        }
        @Override public void onCameraIdsUpdated(List<String> ids) {}
    }

    static final class Coordinator implements CameraCoordinator {
        private int mode;
        @Override public List<List<CameraSelector>> getConcurrentCameraSelectors() { return new ArrayList<>(); }
        @Override public List<androidx.camera.core.CameraInfo> getActiveConcurrentCameraInfos() { return new ArrayList<>(); }
        @Override public void setActiveConcurrentCameraInfos(List<androidx.camera.core.CameraInfo> infos) {}
        @Override public String getPairedConcurrentCameraId(String id) { return null; }
        @Override public int getCameraOperatingMode() { return mode; }
        @Override public void setCameraOperatingMode(int m) { mode = m; }
        @Override public void addListener(ConcurrentCameraModeListener l) {}
        @Override public void removeListener(ConcurrentCameraModeListener l) {}
        @Override public void shutdown() {}
        @Override public void onCamerasUpdated(List<String> ids) {}
    }

    static final class SurfaceManager implements CameraDeviceSurfaceManager {
        @Override public SurfaceConfig transformSurfaceConfig(int mode, String id, int format, Size size, StreamUseCase useCase) {
            return SurfaceConfig.Companion.create(SurfaceConfig.Companion.getConfigType(format), SurfaceConfig.ConfigSize.PREVIEW);
        }
        @Override public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int mode, String id, List<AttachedSurfaceInfo> attached,
                Map<UseCaseConfig<?>, List<Size>> configs, boolean a, boolean b, boolean c, boolean d) {
            Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
            for (UseCaseConfig<?> config : configs.keySet()) specs.put(config, StreamSpec.builder(SIZE).build());
            return new SurfaceStreamSpecQueryResult(specs, new HashMap<>(), 30);
        }
        @Override public void onCamerasUpdated(List<String> ids) {}
    }

    static final class Device implements CameraInternal {
        private final LiveDataObservable<CameraInternal.State> state = new LiveDataObservable<>();
        private final Control control = new Control();
        private final Info info = new Info();
        @Override public void open() { state.postValue(CameraInternal.State.OPEN); }
        @Override public void close() { state.postValue(CameraInternal.State.CLOSED); }
        @Override public ListenableFuture<Void> release() { return Futures.immediateFuture(null); }
        @Override public Observable<CameraInternal.State> getCameraState() { return state; }
        /**
         * Attaching starts each use case's session at once, without configuring a capture session
         * on a device as Camera2 does.
         */
        @Override public void attachUseCases(Collection<UseCase> useCases) { for (UseCase u : useCases) { u.onCameraControlReady(); u.onSessionStart(); } }
        @Override public void detachUseCases(Collection<UseCase> useCases) { for (UseCase u : useCases) u.onSessionStop(); }
        @Override public CameraControlInternal getCameraControlInternal() { return control; }
        @Override public CameraInfoInternal getCameraInfoInternal() { return info; }
        @Override public void onUseCaseActive(UseCase u) {}
        @Override public void onUseCaseInactive(UseCase u) {}
        @Override public void onUseCaseUpdated(UseCase u) {}
        @Override public void onUseCaseReset(UseCase u) {}
    }

    static final class Control implements CameraControlInternal {
        private int flashMode;
        @Override public int getFlashMode() { return flashMode; }
        @Override public void setFlashMode(int m) { flashMode = m; }
        @Override public void addZslConfig(SessionConfig.Builder b) {}
        @Override public void clearZslConfig() {}
        @Override public void setZslDisabledByUserCaseConfig(boolean d) {}
        @Override public boolean isZslDisabledByByUserCaseConfig() { return true; }
        @Override public SessionConfig getSessionConfig() { return SessionConfig.defaultEmptySessionConfig(); }
        @Override public void addInteropConfig(Config c) {}
        @Override public void clearInteropConfig() {}
        @Override public Config getInteropConfig() { return OptionsBundle.emptyBundle(); }
        @Override public ListenableFuture<Void> enableTorch(boolean on) { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction a) {
            return Futures.immediateFuture(FocusMeteringResult.create(true));
        }
        @Override public ListenableFuture<Void> cancelFocusAndMetering() { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<Void> setZoomRatio(float r) { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<Void> setLinearZoom(float z) { return Futures.immediateFuture(null); }
        @Override public ListenableFuture<Integer> setExposureCompensationIndex(int i) { return Futures.immediateFuture(i); }

        /** Each still capture hands the frame file to the capture pipeline's reader. */
        @Override public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> configs, int mode, int flashType) {
            List<Void> done = new ArrayList<>();
            for (CaptureConfig config : configs) {
                try {
                    // Unlike a Camera2 still capture, no sensor is involved. Each request reads
                    // the whole JPEG named by the camera.frame property and queues it on the
                    // reader made for ImageCapture. If the property is unset, the file is
                    // unreadable or no reader exists yet, the future fails with
                    // ImageCaptureFailure.
                    byte[] jpeg = Files.readAllBytes(Paths.get(System.getProperty("camera.frame", "")));
                    reader.push(new Frame(jpeg, config.getTagBundle()));
                } catch (Exception e) {
                    return Futures.immediateFailedFuture(new ImageCaptureFailure(e));
                }
                done.add(null);
            }
            return Futures.immediateFuture(done);
        }
    }

    static final class ImageCaptureFailure extends Exception {
        ImageCaptureFailure(Exception cause) { super("No camera frame: " + cause.getMessage(), cause); }
    }

    static final class Info implements CameraInfoInternal {
        @Override public String getCameraId() { return "0"; }
        @Override public Object getCameraCharacteristics() { return null; }
        @Override public Object getPhysicalCameraCharacteristics(String id) { return null; }
        @Override public void addSessionCaptureCallback(Executor e, CameraCaptureCallback c) {}
        @Override public void removeSessionCaptureCallback(CameraCaptureCallback c) {}
        @Override public Quirks getCameraQuirks() { return new Quirks(new ArrayList<>()); }
        @Override public EncoderProfilesProvider getEncoderProfilesProvider() { return EncoderProfilesProvider.EMPTY; }
        @Override public Timebase getTimebase() { return Timebase.UPTIME; }
        @Override public Set<Integer> getSupportedOutputFormats() {
            return new HashSet<>(Arrays.asList(ImageFormat.JPEG, ImageFormat.YUV_420_888, ImageFormat.PRIVATE));
        }
        @Override public List<Size> getSupportedResolutions(int format) { return Collections.singletonList(SIZE); }
        @Override public List<Size> getSupportedHighResolutions(int format) { return new ArrayList<>(); }
        @Override public Set<androidx.camera.core.DynamicRange> getSupportedDynamicRanges() { return Collections.singleton(androidx.camera.core.DynamicRange.SDR); }
        @Override public boolean isHighSpeedSupported() { return false; }
        @Override public Set<android.util.Range<Integer>> getSupportedHighSpeedFrameRateRanges() { return new HashSet<>(); }
        @Override public Set<android.util.Range<Integer>> getSupportedHighSpeedFrameRateRangesFor(Size s) { return new HashSet<>(); }
        @Override public List<Size> getSupportedHighSpeedResolutions() { return new ArrayList<>(); }
        @Override public List<Size> getSupportedHighSpeedResolutionsFor(android.util.Range<Integer> r) { return new ArrayList<>(); }
        @Override public Rect getSensorRect() { return new Rect(0, 0, SIZE.getWidth(), SIZE.getHeight()); }
        @Override public boolean isPreviewStabilizationSupported() { return false; }
        @Override public boolean isVideoStabilizationSupported() { return false; }
        @Override public int getSensorRotationDegrees() { return 0; }
        @Override public int getSensorRotationDegrees(int rotation) { return 0; }
        @Override public boolean hasFlashUnit() { return true; }
        @Override public LiveData<Integer> getTorchState() { return new MutableLiveData<>(0); }
        @Override public LiveData<ZoomState> getZoomState() { return new MutableLiveData<>(); }
        /**
         * Returns null, whereas CameraX's CameraInfo declares a non-null ExposureState.
         */
        @Override public ExposureState getExposureState() { return null; }
        @Override public LiveData<CameraState> getCameraState() { return new MutableLiveData<>(); }
        @Override public String getImplementationType() { return "stand-in"; }
        @Override public CameraSelector getCameraSelector() { return CameraSelector.DEFAULT_BACK_CAMERA; }
        @Override public int getLensFacing() { return CameraSelector.LENS_FACING_BACK; }
    }

    static final class Reader implements ImageReaderProxy {
        private final int width, height, format, max;
        private final Deque<ImageProxy> queue = new ArrayDeque<>();
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private OnImageAvailableListener listener;
        private Executor executor;
        Reader(int w, int h, int f, int m) { width = w; height = h; format = f; max = m; }
        synchronized void push(ImageProxy image) {
            queue.add(image);
            OnImageAvailableListener l = listener;
            if (l != null) executor.execute(() -> l.onImageAvailable(this));
        }
        @Override public synchronized ImageProxy acquireLatestImage() { ImageProxy i = queue.pollLast(); queue.clear(); return i; }
        @Override public synchronized ImageProxy acquireNextImage() { return queue.poll(); }
        @Override public void close() {}
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public int getImageFormat() { return format; }
        @Override public int getMaxImages() { return max; }
        @Override public Surface getSurface() { return surface; }
        @Override public synchronized void setOnImageAvailableListener(OnImageAvailableListener l, Executor e) { listener = l; executor = e; }
        @Override public synchronized void clearOnImageAvailableListener() { listener = null; }
    }

    /** A JPEG frame as the capture pipeline receives it. */
    static final class Frame implements ImageProxy, ImageInfo, ImageProxy.PlaneProxy {
        private final byte[] jpeg;
        private final TagBundle tags;
        private final int width, height;
        private Rect crop;
        Frame(byte[] jpeg, TagBundle tags) {
            this.jpeg = jpeg; this.tags = tags;
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
            width = o.outWidth; height = o.outHeight;
            crop = new Rect(0, 0, width, height);
        }
        @Override public void close() {}
        @Override public Rect getCropRect() { return crop; }
        @Override public void setCropRect(Rect r) { crop = r == null ? new Rect(0, 0, width, height) : r; }
        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getHeight() { return height; }
        @Override public int getWidth() { return width; }
        @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[]{this}; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public Image getImage() { return null; }
        @Override public TagBundle getTagBundle() { return tags; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getRotationDegrees() { return 0; }
        @Override public void populateExifData(ExifData.Builder b) {}
        @Override public int getRowStride() { return 0; }
        @Override public int getPixelStride() { return 0; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
    }
}
