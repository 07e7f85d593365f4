[playlist]
File1=track_2.wav
Title1=Second chime
Length1=1
File2=track_3.mp3
Title2=Third chime
Length2=1
NumberOfEntries=2
Version=2
