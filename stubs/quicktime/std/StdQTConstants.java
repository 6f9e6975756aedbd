// Stand-in for QuickTime for Java: this machine has no QuickTime; opening a session fails.
package quicktime.std;

/**
 * Holds only a few of QuickTime for Java's StdQTConstants values.
 */
public interface StdQTConstants {
	int MovieFileType = 0x4d6f6f56;
	int MovieExportType = 0x73706974;
	int kQTFileTypeMovie = 0x4d6f6f56;
	int kQTFileTypeAVI = 0x56665720;
	int kQTFileTypeWave = 0x57415645;
	int kMoviePlayer = 0x54564f44;
	int VideoMediaType = 0x76696465;
	int SoundMediaType = 0x736f756e;
	int MusicMediaType = 0x6d757369;
	int MPEGMediaType = 0x4d504547;
	int smSystemScript = -1;
	int createMovieFileDeleteCurFile = 1 << 31;
	int createMovieFileDontCreateResFile = 1 << 28;
	int codecFlagUpdatePrevious = 1;
	int mediaSampleNotSync = 1;
	int seqGrabToDisk = 1;
	int seqGrabPreview = 2;
	int seqGrabRecord = 4;
	int seqGrabPlayDuringRecord = 8;
}
